/*
 * Sounds a buzzer through a single static PortService handle. initPortService must run first: it
 * creates the service and sets up the "buzzer" port at 0. Each playing method then switches that
 * port between 1 and 0, with sleeps between, to make its own beep pattern. Each method prints any
 * exception rather than throwing it.
 */
package com.teldenor.buzzer;

import com.teldenor.portservice.PortService;

public class Buzzer {

	private static final String BUZZER_VERSION = "V0.0.1";
	/**
	 * Stays null until the constructor succeeds; if it is still null, set throws
	 * NullPointerException, which each playing method catches and prints.
	 */
	private static PortService portService = null;

	
	public static void initPortService() {
		try {
			portService = new PortService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even when construction failed, so initPort is then called on null and the error is
		// only printed.
		try {
			portService.initPort("buzzer", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Three 100 ms beeps with 50 ms gaps, 400 ms in total.
	 */
	public static void playingFail() {
		try {
			portService.set("buzzer", 1); // buzzer ON
			
			try {
				Thread.sleep(100);
				
				portService.set("buzzer", 0); // buzzer OFF
				Thread.sleep(50);
				
				portService.set("buzzer", 1); // buzzer ON
				Thread.sleep(100);
				
				portService.set("buzzer", 0); // buzzer OFF
				Thread.sleep(50);
				
				portService.set("buzzer", 1); // buzzer ON
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			// Outside the inner try, so the buzzer still turns off when a sleep is interrupted.
			portService.set("buzzer", 0); // buzzer OFF

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playingSuccessful() {
		try {
			portService.set("buzzer", 1); // buzzer ON
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			portService.set("buzzer", 0); // buzzer OFF

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Four 30 ms pulses with 30 ms gaps, about 210 ms before the final off.
	 */
	public static void playingVR() {
		try {
			portService.set("buzzer", 1); // buzzer ON
			try {
				Thread.sleep(30);
				
				portService.set("buzzer", 0); // buzzer OFF
				Thread.sleep(30);
				portService.set("buzzer", 1); // buzzer ON
				Thread.sleep(30);
				
				portService.set("buzzer", 0); // buzzer OFF
				Thread.sleep(30);
				portService.set("buzzer", 1); // buzzer ON
				Thread.sleep(30);
				
				portService.set("buzzer", 0); // buzzer OFF
				Thread.sleep(30);
				portService.set("buzzer", 1); // buzzer ON
				Thread.sleep(30);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			portService.set("buzzer", 0); // buzzer OFF

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getBuzzerVersion() {
		return BUZZER_VERSION;
	}

}
