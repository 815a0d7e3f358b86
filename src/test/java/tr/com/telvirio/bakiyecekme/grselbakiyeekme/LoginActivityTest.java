package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity baslat() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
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
