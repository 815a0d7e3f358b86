/*
 * Robolectric tests of the main screen, each starting from a session written by
 * TestYardimcisi.oturumAc or from none. They cover uploading offline readings, hiding settings and
 * logging out without a network, and confirm dialogs on back, home and secure exit. They also
 * cover the return to login, closing a vehicle job by password or plate, and opening the refund
 * screen by password. Dialogs are found through Robolectric's shadow lists, and results from
 * network calls are awaited with TestYardimcisi.bekle.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CevrimDisiKartHareketi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class AnaActivityTest extends SunuculuTestTabani {

    /**
     * Built on the same application context as the activity, so it reads and writes the database
     * the screen uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SqlLiteHelper db = new SqlLiteHelper(app);

    private AnaActivity baslat() {
        return Robolectric.buildActivity(AnaActivity.class).setup().get();
    }

    /**
     * Scans every dialog shown so far, not just the latest, so a message later covered by another
     * dialog still counts; messages are compared as resolved string text.
     */
    private boolean gosterildi(int mesaj) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(mesaj).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private boolean oturumAcik() {
        return new KartBakiyeCekmeGirisiModel(app).sistemGirisKontrolu();
    }

    /**
     * Assumes the newest dialog is the password prompt: fills it and presses its confirm button.
     */
    private void sifreGir(String sifre) {
        Dialog d = TestYardimcisi.sonDiyalog();
        ((EditText) d.findViewById(R.id.sifreOnayETXT)).setText(sifre);
        d.findViewById(R.id.sifreOnayiBTN).performClick();
    }

    @Test
    public void cevrimDisiOkumalarAktarilirSaatlerIndirilirAyarlarAcilir() {
        // Two rows for the same card and plate whose times differ by the appended index, giving
        // 07:40 and 07:41.
        for (int i = 0; i < 2; i++) {
            CevrimDisiKartHareketi h = new CevrimDisiKartHareketi();
            h.setKartId("04A1B2C3");
            h.setPlaka("34ABC123");
            h.setSul("Kadıköy-Tuzla");
            h.setCekmeZamani("06.01.2025 07:4" + i);
            db.insertCDisiBakiyeCekme(h);
        }
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        AnaActivity ana = baslat();
        assertTrue(((Button) ana.findViewById(R.id.sGuvenliCikisBTN)).getText().toString().endsWith("(34ABC123)"));
        TestYardimcisi.bekle(() -> gosterildi(R.string.uyari_cdisi_veriler_aktarildi));
        // Both uploaded rows are expected to have been charged on the server before the rows
        // vanish locally.
        assertEquals(40.0, sunucu.kartBakiyesi("04A1B2C3"), 0.001);
        assertTrue(db.tumCDisiBakiyeCekmeLitesi().isEmpty());
        TestYardimcisi.bekle(() -> !db.kurumListesi().isEmpty()
                && ana.findViewById(R.id.appAyarlariBTN).getVisibility() == View.VISIBLE);
    }

    @Test
    public void baskaGruptaAyarlarGizliAgYoksaOturumKapanir() {
        TestYardimcisi.oturumAc("34XYZ789", "sifre456");
        // Only created, so the settings button can be forced visible before start; the wait then
        // proves the activity itself hides it for this account.
        ActivityController<AnaActivity> c = Robolectric.buildActivity(AnaActivity.class).create();
        View ayarlar = c.get().findViewById(R.id.appAyarlariBTN);
        ayarlar.setVisibility(View.VISIBLE);
        c.start().postCreate(null).resume().visible();
        TestYardimcisi.bekle(() -> ayarlar.getVisibility() != View.VISIBLE);

        // With no active network, the next launch must warn and drop the session.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        baslat();
        assertTrue(gosterildi(R.string.Internet_Uyarisi));
        assertFalse(oturumAcik());
    }

    @Test
    public void guvenliCikisVeGeriIleEvTuslariOnayIster() {
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        // Back goes through onKeyDown and home through dispatchKeyEvent. Each first gets the
        // negative button, which must leave the screen open, then the positive one, which must
        // finish it.
        for (int tus : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            AnaActivity ana = baslat();
            for (int dugme : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                KeyEvent olay = new KeyEvent(KeyEvent.ACTION_DOWN, tus);
                if (tus == KeyEvent.KEYCODE_BACK) {
                    ana.onKeyDown(tus, olay);
                } else {
                    ana.dispatchKeyEvent(olay);
                }
                assertEquals(ana.getString(R.string.sistemCikisiUyarisi), TestYardimcisi.sonUyari());
                assertFalse(ana.isFinishing());
                TestYardimcisi.bas(ShadowAlertDialog.getLatestAlertDialog(), dugme);
            }
            assertTrue(ana.isFinishing());
        }

        AnaActivity ana = baslat();
        ana.guvenliCikisClick(null);
        assertEquals(ana.getString(R.string.sistemGuvenliCikisiUyarisi), TestYardimcisi.sonUyari());
        // Still open here, so neither the back nor the home confirmation above ended the session;
        // only the secure exit's positive button does.
        assertTrue(oturumAcik());
        TestYardimcisi.bas(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(oturumAcik());
        assertTrue(ana.isFinishing());
    }

    @Test
    public void oturumYoksaGiriseDoner() {
        AnaActivity ana = baslat();
        assertEquals(LoginActivity.class.getName(), TestYardimcisi.sonrakiEkran(ana));
        assertTrue(ana.isFinishing());
    }

    @Test
    public void aracIsiSifreYaDaPlakaIleKapanirYanlisSifreGiriseGider() {
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        AnaActivity ana = baslat();
        // With the correct password and an open job, the server's job for the logged-in plate is
        // closed.
        ana.aracIsKapatmaClick(null);
        sifreGir("sifre123");
        TestYardimcisi.bekle(() -> gosterildi(R.string.uyari_arac_isi_kapandi));
        assertNull(sunucu.acikIs("34ABC123"));

        // Now no job is open for this plate, so the same password leads to the plate dialog; the
        // padded entry must still close the job of the bare plate.
        ana.aracIsKapatmaClick(null);
        sifreGir("sifre123");
        TestYardimcisi.bekle(() -> TestYardimcisi.sonDiyalog().findViewById(R.id.plakaOnayBTN) != null);
        Dialog plaka = TestYardimcisi.sonDiyalog();
        ((EditText) plaka.findViewById(R.id.plakaEkBilgisiETXT)).setText(" 34XYZ789 ");
        plaka.findViewById(R.id.plakaOnayBTN).performClick();
        TestYardimcisi.bekle(() -> sunucu.acikIs("34XYZ789") == null);

        ana.aracIsKapatmaClick(null);
        // A wrong password sends the user to login and finishes the screen instead of closing
        // anything.
        sifreGir("yanlis1");
        assertEquals(LoginActivity.class.getName(), TestYardimcisi.sonrakiEkran(ana));
        assertTrue(ana.isFinishing());
    }

    @Test
    public void iadeEkraniSifreIleAcilir() {
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        AnaActivity ana = baslat();
        ana.bakiyeIadeIslemiClick(null);
        sifreGir("sifre123");
        assertEquals(BakiyeIadeActivity.class.getName(), TestYardimcisi.sonrakiEkran(ana));
        ana.bakiyeIadeIslemiClick(null);
        // A password one character short still counts as wrong and goes to login.
        sifreGir("sifre12");
        assertEquals(LoginActivity.class.getName(), TestYardimcisi.sonrakiEkran(ana));
    }
}
