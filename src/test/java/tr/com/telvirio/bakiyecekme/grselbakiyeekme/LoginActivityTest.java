package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.Sunucu;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity baslat() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private Sunucu sunucu;

    @Before
    public void sunucuyuBaslat() throws Exception {
        sunucu = Sunucu.baslat();
    }

    @After
    public void sunucuyuDurdur() {
        sunucu.durdur();
    }

    private void girisYap(LoginActivity giris, String kullanici, String sifre) {
        ((EditText) giris.findViewById(R.id.kullaniciAdiETXT)).setText(kullanici);
        ((EditText) giris.findViewById(R.id.sifreETXT)).setText(sifre);
        giris.kbcGirisClick(null);
    }

    @Test
    public void J2_girisKurallariVeSunucununCevabi() {
        LoginActivity giris = baslat();
        girisYap(giris, "", "sifre123");
        assertEquals(giris.getString(R.string.uyari_zorunlu_kullanici_adi), TestYardimcisi.sonUyari());
        girisYap(giris, "34ABC123", "abc12");
        assertEquals(giris.getString(R.string.sifreUyarisi), TestYardimcisi.sonUyari());

        girisYap(giris, "34ABC123", "yanlis1");
        TestYardimcisi.bekle(() -> "Şifre hatalı.".equals(TestYardimcisi.sonUyari()));
        assertFalse(new KartBakiyeCekmeGirisiModel(giris).sistemGirisKontrolu());

        girisYap(giris, "34ABC123", "sifre123");
        TestYardimcisi.bekle(giris::isFinishing);
        assertEquals(AnaActivity.class.getName(), TestYardimcisi.sonrakiEkran(giris));
        assertEquals("sifre123", new KartBakiyeCekmeGirisiModel(giris).guvenlikBilgileri().getSifre());
    }

    @Test
    public void J1_oturumYoksaGirisFormuAcikOturumlaAnaMenu() {
        LoginActivity giris = baslat();
        assertNotNull(giris.findViewById(R.id.kullaniciAdiETXT));
        assertNull(TestYardimcisi.sonrakiEkran(giris));

        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        LoginActivity ikinci = baslat();
        assertEquals(AnaActivity.class.getName(), TestYardimcisi.sonrakiEkran(ikinci));
        assertTrue(ikinci.isFinishing());
    }
}
