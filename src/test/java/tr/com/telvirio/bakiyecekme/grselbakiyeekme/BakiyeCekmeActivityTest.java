/*
 * Robolectric tests of the fare-collection screen against the sunucu test server inherited from
 * SunuculuTestTabani. They cover header fields and the device notification for an open job, and
 * the plate prompt and job-assignment round trip through CevrimDisiKurumSecimiActivity. A run of
 * NFC readings covers success, the repeat warning, insufficient balance, an unknown card, offline
 * storage and a malformed reply. A final test feeds a card line through a bound UsbService. Each
 * test logs in with oturumAc, builds the screen and polls with bekle for results from background
 * network calls.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.telvirio.bakiyecekme.grselbakiyeekme.TestYardimcisi.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import sunucu.Sunucu;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CevrimDisiKartHareketi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.SaatliUlasimListesi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Services.UsbService;

@RunWith(RobolectricTestRunner.class)
public class BakiyeCekmeActivityTest extends SunuculuTestTabani {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits for the plate view to show the logged-in plate, taken as the sign the screen has
     * finished loading its job.
     */
    private ActivityController<BakiyeCekmeActivity> ac(String plaka, String sifre) {
        oturumAc(plaka, sifre);
        ActivityController<BakiyeCekmeActivity> c = Robolectric.buildActivity(BakiyeCekmeActivity.class).setup();
        bekle(() -> plaka.equals(yazi(c.get(), R.id.plakaTXTV)));
        return c;
    }

    private static String yazi(BakiyeCekmeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Null when the newest dialog has no such view, so callers can poll for a particular dialog
     * layout.
     */
    private static String diyalogMetni(int id) {
        TextView v = sonDiyalog().findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /**
     * Compares images by the resource id the drawable was inflated from.
     */
    private static int resim(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog sonAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String baslik() {
        return sonAlert() == null ? null : String.valueOf(shadowOf(sonAlert()).getTitle());
    }

    /**
     * Builds the expected balance line; "#.##" drops trailing zeros, so 16.25 gives "16.25" and
     * 1.0 gives "1".
     */
    private String bakiyeMetni(double d) {
        return app.getString(R.string.kalanBakiye) + " " + new DecimalFormat("#.##").format(d) + app.getString(R.string.tl);
    }

    private static String sonSoz() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * HexFormat keeps the parsed bytes exactly: eight hex digits give four bytes, with no sign
     * byte added even when the first byte is 0x80 or above.
     */
    private static Intent kart(String hex) {
        Tag tag = Tag.createMockTag(HexFormat.of().parseHex(hex), new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void isBilgisiBasliktaVeCihazIsiAldiBildirimi() throws Exception {
        BakiyeCekmeActivity ekran = ac("34ABC123", "sifre123").get();
        // The route name is split into start and end, and the date and count come from the job the
        // server holds for this plate.
        assertEquals("Kadıköy", yazi(ekran, R.id.sulBasTXTV));
        assertEquals("Tuzla", yazi(ekran, R.id.sulBitTXTV));
        assertEquals("2025-01-06 07:30", yazi(ekran, R.id.tarihSaatTXTV));
        assertEquals("0", yazi(ekran, R.id.cekilenAdetTXTV));
        assertEquals(R.drawable.sabanciuniv, resim(ekran.findViewById(R.id.kurumIMV)));

        // The server keeps device notifications in a private list, read here through reflection.
        Field f = Sunucu.class.getDeclaredField("cihazKayitlari");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") List<Map<String, String>> kayitlar = (List<Map<String, String>>) f.get(sunucu);
        bekle(() -> {
            // Streams the list while holding the server's monitor, so the scan does not overlap a
            // write made under the same lock.
            synchronized (sunucu) {
                return kayitlar.stream().anyMatch(k -> "cihazisaldibilgisi".equals(k.get("bildirim"))
                        && "1001".equals(k.get("is_numarasi")));
            }
        });
    }

    @Test
    public void isYoksaPlakaSorulurSonraIsAtamasiYapilir() {
        // This account has no open job, so the screen opens with the plate prompt.
        oturumAc("34DEF456", "sifre789");
        BakiyeCekmeActivity ekran = Robolectric.buildActivity(BakiyeCekmeActivity.class).setup().get();
        bekle(() -> sonDiyalog() != null && sonDiyalog().findViewById(R.id.plakaOnayBTN) != null);
        Dialog plaka = sonDiyalog();
        ((EditText) plaka.findViewById(R.id.plakaEkBilgisiETXT)).setText(" 34DEF456 ");
        plaka.findViewById(R.id.plakaOnayBTN).performClick();
        bekle(() -> "İş Ataması".equals(baslik()));
        sonAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the assignment closes the screen after storing the plate and an
        // assignment-request flag in the offline session preferences, and sends the user to
        // institution selection.
        bekle(ekran::isFinishing);
        SharedPreferences oturum = app.getSharedPreferences("CDisiOturumBilgisi", Context.MODE_PRIVATE);
        assertEquals("34DEF456", oturum.getString("plaka", null));
        assertTrue(oturum.getBoolean("IS_ATAMA_ISTEGI", false));
        assertEquals(CevrimDisiKurumSecimiActivity.class.getName(), sonrakiEkran(ekran));

        // Seeds one route with an 08:00 hour on every weekday, so the selection spinner has an
        // entry whichever day the test runs.
        SaatliUlasimListesi sul = new SaatliUlasimListesi();
        sul.setKurum("Özyeğin Üniversitesi");
        sul.setSaatliUlasimListesiAdi("Kadıköy-Çekmeköy");
        List<String> saat = Arrays.asList("08:00");
        sul.setPtesiSaatler(saat);
        sul.setSaliSaatler(saat);
        sul.setCarsambaSaatler(saat);
        sul.setPersembeSaatler(saat);
        sul.setCumaSaatler(saat);
        sul.setCtesiSaatler(saat);
        sul.setPazarSaatler(saat);
        new SqlLiteHelper(app).insertHareketBilgileri(Arrays.asList(sul));
        CevrimDisiKurumSecimiActivity secim = Robolectric.buildActivity(CevrimDisiKurumSecimiActivity.class).setup().get();
        bekle(() -> secim.saatSPN.getSelectedItem() != null);
        secim.findViewById(R.id.onayBTN).performClick();
        Intent sonraki = shadowOf(secim).getNextStartedActivity();
        assertEquals(BakiyeCekmeActivity.class.getName(), sonraki.getComponent().getClassName());

        // Started with the exact intent the selection screen produced, so any extras it set reach
        // the new screen.
        BakiyeCekmeActivity ikinci = Robolectric.buildActivity(BakiyeCekmeActivity.class, sonraki).setup().get();
        bekle(() -> app.getString(R.string.arac_is_atamasi_basarili).equals(sonUyari()));
        // The server's open job now carries the chosen route.
        assertEquals("Kadıköy-Çekmeköy", sunucu.acikIs("34DEF456").get("saatli_ulasim_listesi").getAsString());
        sonAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bekle(() -> "34DEF456".equals(yazi(ikinci, R.id.plakaTXTV)));
        SharedPreferences sb = app.getSharedPreferences("SUL_BILGILERI", Context.MODE_PRIVATE);
        // The date comes from the stored route info and the hour from the seeded list.
        assertEquals(sb.getString("TARIH", null) + " 08:00", yazi(ikinci, R.id.tarihSaatTXTV));
        assertEquals("Çekmeköy", yazi(ikinci, R.id.sulBitTXTV));
        assertEquals(R.drawable.ozyeginuni, resim(ikinci.findViewById(R.id.kurumIMV)));
    }

    @Test
    public void nfcKartCekimiTekrarYetersizBilinmeyenVeCevrimDisi() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<BakiyeCekmeActivity> c = ac("34ABC123", "sifre123");
        BakiyeCekmeActivity ekran = c.get();

        // First reading: one charge, after which the server holds 16.25 for this card, shown in
        // the dialog and spoken.
        c.newIntent(kart("DEADBEEF"));
        bekle(() -> "1".equals(yazi(ekran, R.id.cekilenAdetTXTV)));
        assertEquals(16.25, sunucu.kartBakiyesi("DEADBEEF"), 0.001);
        assertEquals(bakiyeMetni(16.25), diyalogMetni(R.id.bilgi1TXTV));
        assertEquals(app.getString(R.string.iyi_yolculuklar), sonSoz());

        // A second reading of the same card raises the repeat warning. The negative button
        // cancels, and only a further reading confirmed with the positive button charges again.
        c.newIntent(kart("DEADBEEF"));
        assertEquals(app.getString(R.string.cokluKartOkutmaUyarisi), baslik());
        sonAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        c.newIntent(kart("DEADBEEF"));
        sonAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bekle(() -> "2".equals(yazi(ekran, R.id.cekilenAdetTXTV)));

        c.newIntent(kart("0BADCAFE"));
        // Insufficient balance reports the remaining 1 and speaks the warning.
        bekle(() -> "Yetersiz bakiye".equals(diyalogMetni(R.id.bilgi2TXTV)));
        assertEquals(bakiyeMetni(1.0), diyalogMetni(R.id.bilgi1TXTV));
        assertEquals(app.getString(R.string.yetersiz_bakiye), sonSoz());

        c.newIntent(kart("11223344"));
        bekle(() -> "Kart bulunamadı.".equals(sonUyari()));

        // 16.25 minus 12.5 is 3.75, a single charge, which shows the negative choice above took
        // nothing.
        assertEquals(12.5, sunucu.kartBakiyesi("DEADBEEF"), 0.001);
        // With the server stopped, the reading must be stored locally with card, plate and route,
        // and answered with a success icon and an empty balance line.
        sunucu.durdur();
        // Kept so the wait below holds out for a dialog newer than the last one.
        Dialog onceki = sonDiyalog();
        c.newIntent(kart("04A1B2C3"));
        SqlLiteHelper db = new SqlLiteHelper(app);
        bekle(() -> !db.tumCDisiBakiyeCekmeLitesi().isEmpty());
        CevrimDisiKartHareketi h = db.tumCDisiBakiyeCekmeLitesi().get(0);
        assertEquals(Arrays.asList("04A1B2C3", "34ABC123", "Kadıköy-Tuzla"), Arrays.asList(h.getKartId(), h.getPlaka(), h.getSul()));
        bekle(() -> sonDiyalog() != onceki && sonDiyalog().findViewById(R.id.durumIconIMV) != null);
        assertEquals(R.drawable.onay, resim(sonDiyalog().findViewById(R.id.durumIconIMV)));
        assertEquals("", diyalogMetni(R.id.bilgi1TXTV));

        // A reply of "{}" lacks the expected fields: the screen must warn about data validation
        // and add no second offline row.
        HttpsServer eksikCevap = sabitCevapliSunucu("{}");
        try {
            c.newIntent(kart("DEADBEEF"));
            bekle(() -> app.getString(R.string.Veri_Dogrulama_Uyarisi).equals(sonUyari()));
            assertEquals(1, db.tumCDisiBakiyeCekmeLitesi().size());
        } finally {
            // stop(0) frees the port at once, also after a failed assertion.
            eksikCevap.stop(0);
        }
    }

    /** 127.0.0.1:443 uzerinde, sunucu yedeginin sertifikasiyla her istege 200 ve ayni govdeyle cevap verir. */
    private static HttpsServer sabitCevapliSunucu(String govde) throws Exception {
        char[] sifre = "sunucu123".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loads the key store from the build output directory.
        try (InputStream in = new FileInputStream("target/sunucu.p12")) {
            ks.load(in, sifre);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, sifre);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the platform defaults; only the key manager
        // matters for serving.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer hs = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 8);
        hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path gets the same body; the content length is the UTF-8 byte count, not the
        // character count.
        hs.createContext("/", x -> {
            byte[] b = govde.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        hs.start();
        return hs;
    }

    @Test
    public void usbOkuyucudanGelenKartCekilir() throws Exception {
        // Describes a serial adapter with one bulk IN and one bulk OUT endpoint on a CDC data
        // interface; the usbserial library uses the vendor and product ids given to the builder to
        // choose a driver.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        intf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "Reader", "1.0",
                new UsbConfiguration[] {conf}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String p) {
                        return "S1";
                    }
                });
        // Registered with permission already granted, so UsbService.cihazBul opens the port
        // directly instead of requesting it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // create() runs onCreate, which registers the receiver, finds this device and opens it.
        ServiceController<UsbService> servis = Robolectric.buildService(UsbService.class).create();
        try {
            // Makes the activity's bindService receive this instance's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, UsbService.class), servis.get().onBind(null));
            BakiyeCekmeActivity ekran = ac("34ABC123", "sifre123").get();
            Field f = UsbService.class.getDeclaredField("connection");
            f.setAccessible(true);
            // The private connection is the shadowed object that can be fed bytes as if they came
            // from the reader.
            UsbDeviceConnection conn = (UsbDeviceConnection) f.get(servis.get());
            // The service strips "\r" and posts "16777216"; the server then expects the card under
            // "01000000", the eight-digit hex form of that number.
            shadowOf(conn).writeIncomingData("16777216\r\n".getBytes(StandardCharsets.US_ASCII));
            bekle(() -> "1".equals(yazi(ekran, R.id.cekilenAdetTXTV)));
            assertEquals(27.5, sunucu.kartBakiyesi("01000000"), 0.001);
            assertEquals(bakiyeMetni(27.5), diyalogMetni(R.id.bilgi1TXTV));

            // Detaching the same device makes the service broadcast USB_DISCONNECTED and close;
            // the screen reacts with a toast.
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            bekle(() -> "USB Sürücüsü Çıkarıldı".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs onDestroy, which closes the port and unregisters the receiver even after a
            // failure.
            servis.destroy();
        }
    }
}
