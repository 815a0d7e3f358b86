package com.felhr.usbserial;

/**
 * Stand-in for the serial port interface of the USB serial driver library, written for this
 * repository: the calls SerialInputStream, SerialOutputStream and UsbService make.
 */
public interface UsbSerialInterface {

    /** Claims the port; false when the device cannot be used. */
    boolean open();

    void write(byte[] buffer);

    /** Starts delivering received bytes to the callback; 0 when reading started, -1 otherwise. */
    int read(UsbReadCallback mCallback);

    void close();

    void getCTS(UsbCTSCallback ctsCallback);

    void getDSR(UsbDSRCallback dsrCallback);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
