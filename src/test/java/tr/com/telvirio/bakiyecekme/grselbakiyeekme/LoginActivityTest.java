/*
 * Drives the login screen against the local test server that runs around each test. It covers the
 * input checks, server-reported errors, a successful login, an unanswered request, an existing
 * session, the offline suggestion when the network or the request fails, and the location line.
 * Every test launches the screen with the package's launcher intent and triggers a login by
 * filling both fields and calling the button handler directly. Dialog and started-activity checks
 * go through TestYardimcisi, and the location test swaps in a Geocoder shadow that knows one
 * coordinate pair.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends SunuculuTestTabani {

    private LoginActivity baslat() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the screen starts as it would
        // from the home screen.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void girisYap(LoginActivity giris, String kullanici, String sifre) {
        ((EditText) giris.findViewById(R.id.kullaniciAdiETXT)).setText(kullanici);
        ((EditText) giris.findViewById(R.id.sifreETXT)).setText(sifre);
        // Passing null as the view works only while the handler ignores its argument.
        giris.kbcGirisClick(null);
    }

    @Test
    public void girisKurallariVeSunucununCevabi() {
        LoginActivity giris = baslat();
        // Both warnings are read at once, with no wait, so these input checks run before any
        // request is made.
        girisYap(giris, "", "sifre123");
        assertEquals(giris.getString(R.string.uyari_zorunlu_kullanici_adi), TestYardimcisi.sonUyari());
        girisYap(giris, "34ABC123", "abc12");
        assertEquals(giris.getString(R.string.sifreUyarisi), TestYardimcisi.sonUyari());

        girisYap(giris, "34ABC123", "yanlis1");
        // The server's message text is shown verbatim as the alert message once the reply arrives.
        TestYardimcisi.bekle(() -> "Şifre hatalı.".equals(TestYardimcisi.sonUyari()));
        // A rejected login leaves no open session for sistemGirisKontrolu to find.
        assertFalse(new KartBakiyeCekmeGirisiModel(giris).sistemGirisKontrolu());

        girisYap(giris, "34ABC123", "sifre123");
        // A successful login closes the screen, opens the main menu and keeps the password the
        // user typed.
        TestYardimcisi.bekle(giris::isFinishing);
        assertEquals(AnaActivity.class.getName(), TestYardimcisi.sonrakiEkran(giris));
        assertEquals("sifre123", new KartBakiyeCekmeGirisiModel(giris).guvenlikBilgileri().getSifre());
    }

    @Test
    public void sunucuCevapVereneKadarBekletmeAcikKalir() throws Exception {
        LoginActivity giris = baslat();
        // The server is stopped and a bare socket takes local port 443 instead; its backlog
        // accepts the connection, but nothing ever replies.
        sunucu.durdur();
        Dialog bekletme;
        try (ServerSocket cevapsiz = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            girisYap(giris, "34ABC123", "sifre123");
            bekletme = ShadowDialog.getLatestDialog();
            // After about 200 ms of main-looper idling, the wait dialog must still be showing
            // because no reply has come.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(bekletme.isShowing());
        }
        // Leaving the try block closes the socket, the pending request then fails, and the dialog
        // must be dismissed.
        TestYardimcisi.bekle(() -> !bekletme.isShowing());
    }

    @Test
    public void oturumYoksaGirisFormuAcikOturumlaAnaMenu() {
        LoginActivity giris = baslat();
        assertNotNull(giris.findViewById(R.id.kullaniciAdiETXT));
        assertNull(TestYardimcisi.sonrakiEkran(giris));

        // With a session stored, a new login screen goes straight to the main menu and finishes.
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        LoginActivity ikinci = baslat();
        assertEquals(AnaActivity.class.getName(), TestYardimcisi.sonrakiEkran(ikinci));
        assertTrue(ikinci.isFinishing());
    }

    @Test
    public void agYokVeyaIstekBasarisizCevrimDisiOnerilir() {
        LoginActivity giris = baslat();
        String oneri = giris.getString(R.string.uyar_cevrim_disi);
        // With the server down, the request fails in the background and the alert suggests offline
        // mode, putting the entered plate before the suggestion text.
        sunucu.durdur();
        girisYap(giris, "34XYZ789", "sifre456");
        // String.valueOf turns a missing alert into "null", so the wait keeps polling instead of
        // throwing.
        TestYardimcisi.bekle(() -> String.valueOf(TestYardimcisi.sonUyari()).contains("34XYZ789 " + oneri));

        // With no active network, the same suggestion appears at once, with no background request.
        shadowOf((ConnectivityManager) giris.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        girisYap(giris, "34ABC123", "sifre123");
        assertTrue(TestYardimcisi.sonUyari().contains("34ABC123 " + oneri));
        // Accepting the suggestion stores an offline-session flag and the plate, then opens the
        // offline selection screen.
        TestYardimcisi.bas(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        SharedPreferences tercih = giris.getSharedPreferences("CDisiOturumBilgisi", Context.MODE_PRIVATE);
        assertTrue(tercih.getBoolean("CDisiOturum", false));
        assertEquals("34ABC123", tercih.getString("Plaka", null));
        assertEquals(CevrimDisiKurumSecimiActivity.class.getName(), TestYardimcisi.sonrakiEkran(giris));
    }

    @Implements(Geocoder.class)
    public static class AdresBulucu {
        @Implementation
        protected List<Address> getFromLocation(double enlem, double boylam, int en) {
            Address adres = new Address(Locale.getDefault());
            adres.setAddressLine(0, "Kadıköy, İstanbul");
            return enlem == 40.99 && boylam == 29.03 ? Collections.singletonList(adres) : Collections.emptyList();
        }
    }

    @Test
    @Config(shadows = AdresBulucu.class)
    public void konumAdresiYaDaKonumAyarlariUyarisi() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location konum = new Location(LocationManager.GPS_PROVIDER);
        konum.setLatitude(40.99);
        konum.setLongitude(29.03);
        // The simulated GPS fix is set before the screen starts, so the screen's lookup can use
        // these coordinates.
        shadowOf(lm).simulateLocation(konum);
        LoginActivity giris = baslat();
        assertEquals("Kadıköy, İstanbul", ((TextView) giris.findViewById(R.id.lokasyonBilgisiTXTV)).getText().toString());
        // With a provider enabled, no location-settings alert is raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers disabled, the screen asks for location settings instead.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        giris = baslat();
        AlertDialog uyari = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(giris.getString(R.string.konum_ayarlari), shadowOf(uyari).getTitle().toString());
        // Drains the activities started so far, so the next started intent can only come from the
        // button.
        while (shadowOf(giris).getNextStartedActivity() != null) { }
        TestYardimcisi.bas(uyari, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(giris).getNextStartedActivity().getAction());
    }
}
