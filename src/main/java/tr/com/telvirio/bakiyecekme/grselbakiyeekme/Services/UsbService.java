/*
 * Runs a serial link to a USB card reader for bound screens. onCreate registers a receiver for
 * permission, attach and detach broadcasts and then scans for a device. cihazBul either opens the
 * device at once or asks for permission, and usbReceiver gets the answer. portuAc wraps the device
 * with the usbserial library and starts the read callback, which splits bytes into lines and posts
 * them to the Handler the bound client last set. portuKapat is the one teardown path, used on
 * detach and in onDestroy, and it leaves the fields ready for a later portuAc.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Seri USB kart okuyucusu servisi. Okuyucu her kart numarasını satır sonuyla biten ondalık metin
 * olarak gönderir; servis satırı bağlı ekranın Handler'ına "what" 0 ile String olarak verir. CTS
 * ve DSR değişimleri 1 ve 2 ile bildirilir. USB durumu com.felhr.usbservice.* yayınlarıyla duyurulur.
 */
public class UsbService extends Service {

    /**
     * Only this action comes back to the service, as the action of the PendingIntent given to
     * requestPermission; the com.felhr actions below are only sent out to listeners.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED;
    public static final String ACTION_USB_DETACHED = UsbManager.ACTION_USB_DEVICE_DETACHED;

    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;

    /** onCreate'ten onDestroy'a kadar true; ekran servisi yalnızca çalışmıyorsa başlatır. */
    public static boolean SERVICE_CONNECTED = false;

    private final IBinder binder = new UsbBinder();
    /**
     * setHandler writes it on the client's thread, and the library's read and CTS/DSR callbacks
     * read it. Each reader copies it to a local once, so a concurrent setHandler(null) cannot slip
     * in between the null check and the send.
     */
    private volatile Handler mHandler;
    private UsbManager usbManager;
    private UsbDevice device;
    /**
     * connection and serialPort are both non-null only after a successful portuAc; a failed open
     * and portuKapat set both back to null.
     */
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    /** Okuyucu iş parçacığının topladığı, henüz satır sonu gelmemiş baytlar. */
    private final ByteArrayOutputStream satir = new ByteArrayOutputStream();

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    /**
     * Because satir outlives each call, a line may span chunks. With "1677" then "7216\r\n", the
     * first call stores four bytes and the second adds the rest up to '\r'. At '\n' the buffer
     * "16777216\r" is decoded and trimmed to "16777216". Several lines in one chunk are each
     * posted in order.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                for (byte b : data) {
                    if (b != '\n') {
                        satir.write(b);
                        continue;
                    }
                    String kartNumarasi = new String(satir.toByteArray(), StandardCharsets.US_ASCII).trim();
                    // Cleared before the handler check, so a line read while no handler is set is
                    // dropped rather than held back; a bare "\r\n" trims to empty and is skipped.
                    satir.reset();
                    Handler handler = mHandler;
                    if (!kartNumarasi.isEmpty() && handler != null) {
                        handler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, kartNumarasi).sendToTarget();
                    }
                }
            } catch (Exception e) {
                // An exception abandons the rest of this chunk; bytes already in satir stay for
                // the next call.
                e.printStackTrace();
            }
        }
    };

    private final UsbSerialInterface.UsbCTSCallback ctsCallback = state -> bildir(CTS_CHANGE);
    private final UsbSerialInterface.UsbDSRCallback dsrCallback = state -> bildir(DSR_CHANGE);

    private void bildir(int what) {
        Handler handler = mHandler;
        if (handler != null) handler.obtainMessage(what).sendToTarget();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // May be null. The permission branch then keeps the device chosen earlier, and the
                // detach branch treats the event as concerning the reader.
                UsbDevice gelenCihaz = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (ACTION_USB_PERMISSION.equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (gelenCihaz != null) device = gelenCihaz;
                        sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                        portuAc();
                    } else {
                        sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    }
                } else if (ACTION_USB_ATTACHED.equals(action)) {
                    // Scans again only when no port is open; cihazBul takes whatever device the
                    // manager's map yields first, which need not be the one named in this intent.
                    if (serialPort == null) cihazBul();
                } else if (ACTION_USB_DETACHED.equals(action)) {
                    // Başka bir cihaz çıkarıldıysa okuyucu açık kalır.
                    if (gelenCihaz != null && device != null && !gelenCihaz.equals(device)) return;
                    // Reached when the detached device matches the reader or either side is
                    // unknown; listeners get the notice before the port is torn down.
                    sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    portuKapat();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SERVICE_CONNECTED = true;
        try {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(ACTION_USB_ATTACHED);
            filter.addAction(ACTION_USB_DETACHED);
            // The receiver is registered before the scan, so a permission answer requested by
            // cihazBul cannot arrive unheard.
            registerReceiver(usbReceiver, filter);
            cihazBul();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public void onDestroy() {
        try {
            // portuKapat catches its own exceptions, so unregisterReceiver below still runs when
            // closing the port fails.
            portuKapat();
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SERVICE_CONNECTED = false;
        super.onDestroy();
    }

    /** Takılı ilk cihazı okuyucu sayar: izin varsa açar, yoksa izin ister. */
    private void cihazBul() {
        try {
            // Reset first, so an empty device list leaves it null and leads to ACTION_NO_USB; the
            // loop keeps only the first entry.
            device = null;
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                device = d;
                break;
            }
            if (device == null) {
                sendBroadcast(new Intent(ACTION_NO_USB));
            } else if (usbManager.hasPermission(device)) {
                sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
                portuAc();
            } else {
                PendingIntent izinIstegi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, izinIstegi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void portuAc() {
        try {
            // Makes the method a no-op while a port is open or before any device was chosen, so
            // its several callers can invoke it freely.
            if (serialPort != null || device == null) return;
            connection = usbManager.openDevice(device);
            // The library returns null here for a device it has no driver for; that and a failed
            // open() both end in the else branch.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null && serialPort.open()) {
                satir.reset();
                serialPort.read(mCallback);
                serialPort.getCTS(ctsCallback);
                serialPort.getDSR(dsrCallback);
            } else {
                serialPort = null;
                if (connection != null) connection.close();
                connection = null;
                sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void portuKapat() {
        try {
            // An open port's close is relied on to release the connection; the connection is
            // closed directly only when no port object was made.
            if (serialPort != null) {
                serialPort.close();
            } else if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        serialPort = null;
        connection = null;
    }
}
