/*
 * Checks that the device-information form keeps a single row in its SQLite table across saves and,
 * when reopened, shows the last saved values with the ICCID field disabled.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class CihazBilgileriActivityTest {

    /**
     * The field order used by alanlar is plate, device name, institution number, device number,
     * ICCID.
     */
    private static final int[] ALANLAR = {R.id.plakaETXT, R.id.cihazAdiETXT, R.id.cihazKurumNumarasiETXT,
            R.id.cihazNumarasiETXT, R.id.iccidNumarasiETXT};

    /**
     * Fills the first yeni.length fields, then reports every field as its text followed by "|"
     * when enabled or "-" when disabled; with no arguments it only reads. For example, "8990011-"
     * means the ICCID field holds 8990011 and is disabled.
     */
    private static String alanlar(Activity a, String... yeni) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ALANLAR.length; i++) {
            EditText e = a.findViewById(ALANLAR[i]);
            if (i < yeni.length) e.setText(yeni[i]);
            s.append(e.getText()).append(e.isEnabled() ? "|" : "-");
        }
        return s.toString();
    }

    @Test
    public void ikiKayitTekSatirKalirYenidenAcilincaGosterilir() {
        CihazBilgileriActivity ekran = Robolectric.setupActivity(CihazBilgileriActivity.class);
        alanlar(ekran, "34ABC123", "Cihaz-1", "K1", "N1", "8990011");
        ekran.cihazBilgileriKaydetClick(null);
        assertEquals(ekran.getString(R.string.cihaz_bilgileri_kaydedildi), ShadowToast.getTextOfLatestToast());
        // The ICCID is not passed this time, so that field keeps its value from the first save.
        alanlar(ekran, "34XYZ789", "Cihaz-2", "K2", "N2");
        ekran.cihazBilgileriKaydetClick(null);

        // The second save updates rather than adds, so the table still has one row.
        assertEquals(1, DatabaseUtils.queryNumEntries(new SqlLiteHelper(ekran).getReadableDatabase(), "cihazBilgileri"));
        assertEquals("34XYZ789|Cihaz-2|K2|N2|8990011-", alanlar(Robolectric.setupActivity(CihazBilgileriActivity.class)));
    }
}
