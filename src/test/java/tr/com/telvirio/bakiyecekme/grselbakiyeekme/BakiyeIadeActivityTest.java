/*
 * Exercises the refund screen against the local test server that the base class starts and stops
 * around each test, with a session stored in SQLite before each one. The first test creates two
 * card withdrawals on the server, waits for the screen's list to load, refunds the second row
 * through the confirmation dialog, and checks both the list and the server's balances. The second
 * test covers the warning for an empty list and the warning shown when the stored credentials are
 * rejected.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class BakiyeIadeActivityTest extends SunuculuTestTabani {

    @Before
    public void oturumAc() {
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
    }

    @Test
    public void aracinHareketleriListelenirBiriIadeEdilir() throws Exception {
        for (String kart : new String[]{"04A1B2C3", "DEADBEEF"}) {
            HttpPost post = new HttpPost("https://api.example/web/services/kartbakiyeislemleri/bakiyecekmeislemi");
            post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("kullanici", "34ABC123"),
                    new BasicNameValuePair("sifre", "sifre123"), new BasicNameValuePair("plaka", "34ABC123"),
                    new BasicNameValuePair("kart_num", kart)), "UTF-8"));
            // Uses LoginActivity's HTTPS client factory; consuming the entity releases the
            // connection before the next card is posted.
            EntityUtils.consume(LoginActivity.getHttpsClient(new DefaultHttpClient(new BasicHttpParams())).execute(post).getEntity());
        }
        BakiyeIadeActivity ekran = Robolectric.setupActivity(BakiyeIadeActivity.class);
        ListView liste = ekran.findViewById(R.id.hareketlerLSTV);
        // The list is filled off the main thread, so bekle pumps the main looper until an adapter
        // has been set, for at most 10 seconds.
        TestYardimcisi.bekle(() -> liste.getAdapter() != null);
        String tl = ekran.getString(R.string.tl);
        assertEquals(2, liste.getAdapter().getCount());
        // Rows are numbered from 1 and begin with the number, the card and, after two spaces, the
        // amount and the currency string; startsWith leaves the rest of the row unchecked.
        assertTrue(liste.getAdapter().getItem(0).toString().startsWith("1. 04A1B2C3  5" + tl));
        assertTrue(liste.getAdapter().getItem(1).toString().startsWith("2. DEADBEEF  3.75" + tl));

        // Tapping row index 1, the second withdrawal, must first ask for confirmation instead of
        // refunding at once.
        shadowOf(liste).performItemClick(1);
        assertEquals(ekran.getString(R.string.iade_onay_sorusu), TestYardimcisi.sonUyari());
        ((AlertDialog) TestYardimcisi.sonDiyalog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refund and the reload of the list run in the background, so the test waits for the
        // row count to drop to one.
        TestYardimcisi.bekle(() -> liste.getAdapter().getCount() == 1);
        assertEquals(ekran.getString(R.string.uyari_iade_yapildi), TestYardimcisi.sonUyari());
        assertTrue(liste.getAdapter().getItem(0).toString().startsWith("1. 04A1B2C3"));
        // The server's stored balances show the refund reached the server and did not only change
        // the screen.
        assertEquals(20.0, sunucu.kartBakiyesi("DEADBEEF"), 0);
        assertEquals(45.0, sunucu.kartBakiyesi("04A1B2C3"), 0);
    }

    @Test
    public void hareketYoksaVeyaKimlikReddedilirseUyari() {
        BakiyeIadeActivity ekran = Robolectric.setupActivity(BakiyeIadeActivity.class);
        String bulunamadi = ekran.getString(R.string.uyari_kart_hareketi_bulunamadi);
        TestYardimcisi.bekle(() -> bulunamadi.equals(TestYardimcisi.sonUyari()));
        assertEquals(0, ((ListView) ekran.findViewById(R.id.hareketlerLSTV)).getAdapter().getCount());

        // Stores a session with a wrong password; the next screen created sends these credentials
        // and gets the verification warning.
        TestYardimcisi.oturumAc("34ABC123", "yanlis1");
        String dogrulama = ekran.getString(R.string.Veri_Dogrulama_Uyarisi);
        // sonUyari reads the latest alert from any screen, so the first screen, still open, does
        // not hide this one's warning.
        Robolectric.setupActivity(BakiyeIadeActivity.class);
        TestYardimcisi.bekle(() -> dogrulama.equals(TestYardimcisi.sonUyari()));
    }
}
