package com.teldenor.kkcardreader;

/**
 * Stand-in for the fare device's card-reader class (a vendor library). The app only declares a
 * field of this type, so the stand-in is empty; card numbers reach the app through UsbService.
 */
public class KKCardReader {
}
