package com.felhr.usbserial;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

public class SerialInputStream extends InputStream implements UsbSerialInterface.UsbReadCallback {

    public static final long serialVersionUID = 0;
    /**
     * Capacity 256; when full, onReceivedData blocks until read() drains it.
     */
    public ArrayBlockingQueue data = new ArrayBlockingQueue<>(256);
    public final UsbSerialInterface device;
    public volatile boolean is_open;

    public SerialInputStream(UsbSerialInterface device){
        this.device = device;
        this.is_open = true;
        device.read(this);
    }

    public int read(){
        // Interrupts are ignored and the wait is retried while the stream is open.
        while(is_open){
            try {
                return (int) data.take();
            } catch (InterruptedException e) {
            }
        }

        return -1;
    }

    @Override
    public void close(){
        is_open = false;
        // Wakes up a reader blocked in take() with end-of-stream. A full queue has no reader
        // waiting in take(), so offer does not wait for room.
        data.offer(-1);
    }

    @Override
    public void onReceivedData(byte[] new_data) {
        for (byte d : new_data){
            try {
                // Masking maps bytes to 0..255 (-1 becomes 255), keeping data distinct from
                // close()'s -1 marker.
                data.put(d &255);
            } catch (InterruptedException e) {
            }
        }
    }
}
