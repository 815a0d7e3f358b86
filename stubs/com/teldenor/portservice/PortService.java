package com.teldenor.portservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the fare device's port service (the vendor class that drives the device's output
 * ports, such as the buzzer). It only remembers the last value written to each port, so a test
 * can read it back with get.
 */
public class PortService {

    private final Map<String, Integer> ports = new ConcurrentHashMap<>();

    public PortService() {
    }

    public void initPort(String port, int value) {
        ports.put(port, value);
    }

    public void set(String port, int value) {
        ports.put(port, value);
    }

    /** The port's last value, or -1 for a port never initialised or set. */
    public int get(String port) {
        Integer value = ports.get(port);
        return value == null ? -1 : value;
    }
}
