package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the USB serial driver library's device class, written for this repository. It
 * drives a device with an interface that has a bulk IN and a bulk OUT endpoint: no line coding
 * or chip-specific setup. Reads go through UsbRequest, one byte per request, so a short line is
 * delivered at once (under Robolectric queue(buffer, n) waits for exactly n bytes). An interrupt
 * IN endpoint on the same interface, if any, gives a status byte: bit 0 CTS, bit 1 DSR.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    private static final int WRITE_TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final UsbEndpoint statusEndpoint;
    private final List<UsbRequest> requests = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile UsbReadCallback readCallback;
    private volatile UsbCTSCallback ctsCallback;
    private volatile UsbDSRCallback dsrCallback;
    private int lineState;

    /** A request's buffer and what it reads. */
    private static final class Slot {
        final ByteBuffer buffer = ByteBuffer.allocate(1);
        final boolean status;
        Slot(boolean status) { this.status = status; }
    }

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface,
                            UsbEndpoint in, UsbEndpoint out, UsbEndpoint status) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
        this.statusEndpoint = status;
    }

    /** Null when there is no connection or no interface with both a bulk IN and a bulk OUT. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null, status = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                boolean isIn = ep.getDirection() == UsbConstants.USB_DIR_IN;
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (isIn && in == null) in = ep;
                    else if (!isIn && out == null) out = ep;
                } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && isIn && status == null) {
                    status = ep;
                }
            }
            if (in != null && out != null) return new UsbSerialDevice(connection, intf, in, out, status);
        }
        return null;
    }

    @Override
    public boolean open() {
        if (!connection.claimInterface(usbInterface, true)) return false;
        running = true;
        // The status request is set up before the data request: Robolectric hands incoming data
        // to the request initialised last on a connection.
        if (statusEndpoint != null) startReader(statusEndpoint, true);
        return true;
    }

    @Override
    public void write(byte[] buffer) {
        if (!running || buffer == null) return;
        connection.bulkTransfer(outEndpoint, buffer, buffer.length, WRITE_TIMEOUT);
    }

    @Override
    public int read(UsbReadCallback mCallback) {
        readCallback = mCallback;
        return running && startReader(inEndpoint, false) ? 0 : -1;
    }

    @Override
    public void close() {
        running = false;
        for (UsbRequest r : requests) {
            try { r.cancel(); } catch (Exception ignored) { }
        }
        try { connection.releaseInterface(usbInterface); } catch (Exception ignored) { }
        // Closing a request also wakes a reader blocked in queue() under Robolectric.
        for (UsbRequest r : requests) {
            try { r.close(); } catch (Exception ignored) { }
        }
        requests.clear();
        try { connection.close(); } catch (Exception ignored) { }
    }

    @Override
    public void getCTS(UsbCTSCallback ctsCallback) { this.ctsCallback = ctsCallback; }

    @Override
    public void getDSR(UsbDSRCallback dsrCallback) { this.dsrCallback = dsrCallback; }

    /** The request is initialised on the caller's thread, so data written right after is kept. */
    private boolean startReader(UsbEndpoint endpoint, boolean status) {
        final UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, endpoint)) return false;
        request.setClientData(new Slot(status));
        requests.add(request);
        Thread thread = new Thread(() -> readLoop(request), status ? "usb-serial-status" : "usb-serial-read");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * requestWait() returns whichever request of the connection finished, so the thread handles
     * and queues again the request it got back, which may be the other thread's.
     */
    private void readLoop(UsbRequest request) {
        try {
            while (running && queue(request)) {
                UsbRequest done = connection.requestWait();
                if (done == null || !running) break;
                if (done.getClientData() instanceof Slot) deliver((Slot) done.getClientData());
                request = done;
            }
        } catch (Exception e) {
            // The connection was closed.
        }
    }

    private static boolean queue(UsbRequest request) {
        Slot slot = (Slot) request.getClientData();
        slot.buffer.clear();
        return request.queue(slot.buffer, 1);
    }

    private void deliver(Slot slot) {
        int n = slot.buffer.position();
        if (n <= 0) return;
        byte[] data = new byte[n];
        System.arraycopy(slot.buffer.array(), 0, data, 0, n);
        if (!slot.status) {
            UsbReadCallback callback = readCallback;
            if (callback != null) callback.onReceivedData(data);
            return;
        }
        int state = data[n - 1] & 3;
        int changed;
        synchronized (this) { changed = state ^ lineState; lineState = state; }
        UsbCTSCallback cts = ctsCallback;
        UsbDSRCallback dsr = dsrCallback;
        if ((changed & 1) != 0 && cts != null) cts.onCTSChanged((state & 1) != 0);
        if ((changed & 2) != 0 && dsr != null) dsr.onDSRChanged((state & 2) != 0);
    }
}
