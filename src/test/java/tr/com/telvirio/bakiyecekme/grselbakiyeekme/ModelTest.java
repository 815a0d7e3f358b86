/*
 * Unit-level checks of the model layer under Robolectric. They cover the JSON decoders for
 * withdrawal movements and refunds, reading a response body, the password rule, the SQLite
 * helper's session, offline-movement and timetable tables, the serial input and output streams
 * over a fake USB interface, and the buzzer's fail signal. The JSON test feeds single-quoted JSON,
 * so the decoders' parser must accept that form. The serial test uses a recording interface in
 * place of a device and captures the read callback each stream registers, so it can push bytes and
 * inspect writes directly.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;

import com.felhr.usbserial.*;
import com.teldenor.buzzer.Buzzer;
import com.teldenor.portservice.PortService;

import java.lang.reflect.Field;
import java.util.*;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.*;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.*;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built once per test instance, and JUnit creates a new instance for each test method.
     */
    private final JSONIslemiModel json = new JSONIslemiModel(app);

    @Test
    public void jsonCozumlemeleriVeYanitOkuma() throws Exception {
        // Null input gives an empty list, while a server warning or an absent-movements flag gives
        // null, so callers must tell the two apart.
        assertTrue(json.kartCekimHareketleriJsonDecode(null).isEmpty());
        assertNull(json.kartCekimHareketleriJsonDecode("{'uyariVarMi':true}"));
        // %s and %1$s both take the first argument, so formatting with 7 gives id "7" and card
        // "K7".
        String satir = "{'id':'%s','plaka':'P','sul':'S','kartNum':'K%1$s','guncellemeTarihi':'T','hesaplananTutar':5,'indirimOrani':25,'islemTutari':3.75}";
        String govde = "{'uyariVarMi':false,'arackarthareketleri':{'kartCekimHakeketiVarMi':%s,'kartCekimHareketleri':["
                + String.format(satir, 7) + "," + String.format(satir, 9) + "]}}";
        assertNull(json.kartCekimHareketleriJsonDecode(String.format(govde, false)));
        List<KartCekimHareketleri> l = json.kartCekimHareketleriJsonDecode(String.format(govde, true));
        KartCekimHareketleri h = l.get(0);
        // Row numbers are assigned from 1 in list order, and numeric fields come back as doubles,
        // so 5 prints as 5.0. The second row is "2" with card "K9".
        assertEquals("1|7|P|S|K7|T|5.0|25.0|3.75 2|K9 2", String.join("|", h.getSatirNum(), h.getId(), h.getPlaka(), h.getSul(),
                h.getKartNum(), h.getGuncellemeTarihi()) + "|" + h.getHesaplananTutar() + "|" + h.getIndirimOrani() + "|"
                + h.getIslemTutari() + " " + l.get(1).getSatirNum() + "|" + l.get(1).getKartNum() + " " + l.size());

        assertTrue(json.hareketIadesiJsonDecode("{'kartHareketIadesi':{'iadeIslemi':true}}"));
        assertFalse(json.hareketIadesiJsonDecode("{'kartHareketIadesi':{'iadeIslemi':false}}"));
        // Null input counts as a failed refund.
        assertFalse(json.hareketIadesiJsonDecode(null));

        BasicHttpResponse yanit = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        yanit.setEntity(new StringEntity("{'uyari':'Şifre hatalı.'}\nikinci", "UTF-8"));
        // degerOku reads the body line by line and appends a newline after each line, the last one
        // included.
        assertEquals("{'uyari':'Şifre hatalı.'}\nikinci\n", json.degerOku(yanit));
        // sifreKontrolu returns a string resource id for a rejected password and 0 for an accepted
        // one.
        assertEquals(R.string.sifreUyarisi, new KartBakiyeCekmeGirisiModel(app).sifreKontrolu("abc12"));
        assertEquals(0, new KartBakiyeCekmeGirisiModel(app).sifreKontrolu("abc123"));
    }

    @Test
    public void sqliteOturumCevrimDisiVeSaatListeleri() throws Exception {
        SqlLiteHelper db = new SqlLiteHelper(app);
        // An empty device table gives null, not an empty object.
        assertNull(db.cihazBilgisi());
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        KullaniciBilgisi k = db.oturumuAcikKullaniciBilgisi();
        assertEquals("34ABC123|sifre123|1", k.getKullaniciAdi() + "|" + k.getSifre() + "|" + k.getOturumBilgisi());
        db.updateKullaniciOturumu();
        k = db.oturumuAcikKullaniciBilgisi();
        // After logout the query still returns an object, but its name and password are null.
        assertEquals("null|null", k.getKullaniciAdi() + "|" + k.getSifre());
        // The stored password is blanked to an empty string and the row stays; stringForQuery
        // would throw if no row were left.
        assertEquals("", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT sifre FROM kulaniciBilgileri", null));

        CevrimDisiKartHareketi h = new CevrimDisiKartHareketi();
        h.setKartId("K");
        h.setSul("S");
        h.setPlaka("P");
        h.setHareketTarihi("T");
        h.setHareketSaati("H");
        h.setCekmeZamani("Z");
        h.setIslemXY("XY");
        db.insertCDisiBakiyeCekme(h);
        // The same movement inserted twice gives two rows, so duplicates are kept.
        db.insertCDisiBakiyeCekme(h);
        List<CevrimDisiKartHareketi> liste = db.tumCDisiBakiyeCekmeLitesi();
        h = liste.get(1);
        assertEquals("2 K|S|P|T|H|Z|XY", liste.size() + " " + String.join("|",
                h.getKartId(), h.getSul(), h.getPlaka(), h.getHareketTarihi(), h.getHareketSaati(), h.getCekmeZamani(), h.getIslemXY()));
        // Round trip through the upload JSON and back; only the card, plate, withdrawal time and
        // XY are checked to survive it.
        h = json.jsonTOCevrimDisiHareketler(json.cevrimDisiHareketKaydet(liste)).get(1);
        assertEquals("K|P|Z|XY", String.join("|", h.getKartId(), h.getPlaka(), h.getCekmeZamani(), h.getIslemXY()));
        db.cDisiBakiyeCekmeListesiTemizle();
        assertTrue(db.tumCDisiBakiyeCekmeLitesi().isEmpty());

        db.insertHareketBilgileri(CevrimDisiKurumSecimiActivityTest.ucSul("Sabancı", "Işık"));
        // Each institution is listed once, and routes are filtered by institution.
        assertEquals(Arrays.asList("Işık", "Sabancı"), db.kurumListesi());
        assertEquals(Arrays.asList("Kadıköy-Tuzla", "Ümraniye-Tuzla"), db.kurumaBagliSUListesi("Sabancı"));
        String[] gunler = {"Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar"};
        for (int g = 0; g < 7; g++) {
            // Days are looked up by their Turkish name; g 0 is Monday, whose entry is "08:01".
            assertEquals(Arrays.asList(String.format("08:%02d", g + 1)), db.sulaBagliSaatListesi("Maslak-Şile", gunler[g]));
        }
    }

    @Test
    public void seriAkislar() throws Exception {
        List<byte[]> yazilan = new ArrayList<>();
        List<UsbSerialInterface.UsbReadCallback> geriCagri = new ArrayList<>();
        // The fake device records each write and stores the callback from each read registration,
        // so index 0 belongs to the first stream and index 1 to the second.
        UsbSerialInterface cihaz = new UsbSerialInterface() {
            public boolean open() { return true; }
            public void write(byte[] b) { yazilan.add(b); }
            public int read(UsbReadCallback c) { geriCagri.add(c); return 0; }
            public void close() { }
            public void getCTS(UsbCTSCallback c) { }
            public void getDSR(UsbDSRCallback c) { }
        };
        SerialInputStream giris = new SerialInputStream(cihaz);
        // The constructor has already registered its callback, and data pushed through it is
        // queued for read().
        geriCagri.get(0).onReceivedData(new byte[]{0x00, 0x41, (byte) 0xFF});
        // Bytes come back as unsigned values from 0 to 255, so 0xFF reads as 255 and not as -1,
        // which would mean end of stream.
        assertEquals(Arrays.asList(0, 0x41, 255), Arrays.asList(giris.read(), giris.read(), giris.read()));
        int[] sonuc = {0};
        Thread okuyucu = new Thread(() -> sonuc[0] = giris.read());
        okuyucu.start();
        // The reader thread parks while waiting for data, which shows that read() blocks on an
        // empty stream.
        TestYardimcisi.bekle(() -> okuyucu.getState() == Thread.State.WAITING);
        giris.close();
        okuyucu.join(5000);
        // close() wakes the blocked reader, which then returns -1.
        assertEquals(-1, sonuc[0]);
        SerialInputStream dolu = new SerialInputStream(cihaz);
        // A 256-byte block is pushed before closing. close() must still finish within 5 seconds on
        // another thread, and the daemon flag stops a stuck thread from holding the JVM open.
        geriCagri.get(1).onReceivedData(new byte[256]);
        Thread kapatici = new Thread(dolu::close);
        kapatici.setDaemon(true);
        kapatici.start();
        kapatici.join(5000);
        assertFalse(kapatici.isAlive());
        // After close, read() reports end of stream even though pushed data was never read.
        assertEquals(-1, dolu.read());

        SerialOutputStream cikis = new SerialOutputStream(cihaz);
        // write(int) sends only the low byte, so 0x1FF goes out as 0xFF.
        cikis.write(0x1FF);
        byte[] blok = {1, 2, 3};
        cikis.write(blok);
        assertArrayEquals(new byte[]{(byte) 0xFF}, yazilan.get(0));
        // write(byte[]) passes the caller's own array, not a copy.
        assertSame(blok, yazilan.get(1));
    }

    @Test
    public void buzzerUcKezOtupKapanir() throws Exception {
        Buzzer.initPortService();
        // The port service is a private static field, read and replaced here by reflection.
        Field alan = Buzzer.class.getDeclaredField("portService");
        alan.setAccessible(true);
        PortService port = (PortService) alan.get(null);
        assertEquals(0, port.get("buzzer"));
        List<Integer> degerler = new ArrayList<>();
        // This recording wrapper logs each value set and forwards it to the original service, so
        // the pin state stays real.
        alan.set(null, new PortService() {
            @Override
            public void set(String p, int v) {
                degerler.add(v);
                port.set(p, v);
            }
        });
        Buzzer.playingFail();
        // The second call runs with the current thread's interrupt flag set.
        Thread.currentThread().interrupt();
        Buzzer.playingFail();
        // Restores the original service before the assertions.
        alan.set(null, port);
        // The two calls together set eight values, alternating on and off, and the pin is left off
        // afterwards.
        assertEquals(Arrays.asList(1, 0, 1, 0, 1, 0, 1, 0), degerler);
        assertEquals(0, port.get("buzzer"));
    }
}
