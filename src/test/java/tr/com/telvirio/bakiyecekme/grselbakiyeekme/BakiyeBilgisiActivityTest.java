/*
 * Robolectric test of the balance-lookup screen: NFC reads delivered as new intents must show a
 * card's balance from the server without charging it, and an unknown card must raise a not-found
 * warning.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class BakiyeBilgisiActivityTest extends SunuculuTestTabani {

    /**
     * Builds a tag through the hidden createMockTag by reflection. BigInteger.toByteArray gives
     * the minimal signed form, so "04A1B2C3" becomes the four bytes 04 A1 B2 C3, while an id with
     * its top bit set would gain a leading zero byte.
     */
    private static Intent kart(String id) throws Exception {
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new BigInteger(id, 16).toByteArray(), new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void okutulanKartinBakiyesiGosterilirCekilmez() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TestYardimcisi.oturumAc("34ABC123", "sifre123");
        var c = Robolectric.buildActivity(BakiyeBilgisiActivity.class).setup();
        BakiyeBilgisiActivity ekran = c.get();
        // Foreground dispatch must be enabled for this very activity, which needs the NFC feature
        // turned on above.
        assertEquals(ekran, shadowOf(NfcAdapter.getDefaultAdapter(ekran)).getEnabledActivity());
        TextView bakiye = ekran.findViewById(R.id.bakiyeBilgisiTXTV);

        c.newIntent(kart("04A1B2C3"));
        String beklenen = ekran.getString(R.string.kalanBakiye) + " 50" + ekran.getString(R.string.tl);
        TestYardimcisi.bekle(() -> beklenen.contentEquals(bakiye.getText()));
        assertEquals(50.0, sunucu.kartBakiyesi("04A1B2C3"), 0);

        c.newIntent(kart("0A0B0C0D"));
        TestYardimcisi.bekle(() -> "Kart bulunamadı.".equals(TestYardimcisi.sonUyari()));
    }
}
