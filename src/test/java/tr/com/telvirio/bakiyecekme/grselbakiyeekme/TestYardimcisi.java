package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

/** Testlerin ortak adimlari: oturum acma, arka plan islerini bekleme, acilan ekran ve diyaloglar. */
final class TestYardimcisi {

    private TestYardimcisi() {
    }

    static void oturumAc(String kullaniciAdi, String sifre) {
        KullaniciBilgisi kullanici = new KullaniciBilgisi();
        kullanici.setKullaniciAdi(kullaniciAdi);
        kullanici.setSifre(sifre);
        new SqlLiteHelper(RuntimeEnvironment.getApplication()).insertKullaniciOturumu(kullanici);
    }

    /** Ana donguyu, kosul saglanana kadar (en cok 10 s) bosaltir; arka plan is parcaciklari bu arada calisir. */
    static void bekle(BooleanSupplier kosul) {
        long son = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kosul.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > son) {
                throw new AssertionError("Beklenen durum olusmadi");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Izin isteklerini atlayarak ekranin actigi bir sonraki etkinligin sinif adi, yoksa null. */
    static String sonrakiEkran(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    /** En son gosterilen AlertDialog'un mesaji, yoksa null. */
    static String sonUyari() {
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** En son gosterilen ozel diyalog (sifre, plaka, sonuc). */
    static Dialog sonDiyalog() {
        return ShadowDialog.getLatestDialog();
    }

    static String metin(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** AlertDialog dugmesine basar; dinleyicisi ana dongude calisir. */
    static void bas(AlertDialog dialog, int dugme) {
        dialog.getButton(dugme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
