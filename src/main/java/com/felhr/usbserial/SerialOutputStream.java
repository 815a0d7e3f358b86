/*
 * Adapts a USB serial device as an OutputStream, passing each single byte or whole array straight
 * to the device's write call.
 */
package com.felhr.usbserial;

import java.io.OutputStream;

public class SerialOutputStream extends OutputStream {

    public static final long serialVersionUID = 0;
    public final UsbSerialInterface device;

    public SerialOutputStream(UsbSerialInterface device){
        this.device = device;
    }

    @Override
    public void write(final int b){
        // Keeps only the low eight bits of b, so 0x1FF is sent as 0xFF.
        device.write(new byte[] {(byte)(b&255)});
    }

    @Override
    public void write(final byte[] b){
        device.write(b);
    }
}
