/*
 * Checks the offline selection screen, which reads institutions, routes and times from the local
 * SQLite tables and saves the chosen route, today's date and the chosen time into
 * SharedPreferences before moving to the balance-withdrawal screen. A shared builder fills those
 * tables with three routes under two institutions, with one time for each weekday. Two helpers
 * read a spinner's items and choose one by its text. Choosing an institution refills the route
 * spinner, and choosing a route refills the time spinner with today's entry only. The second test
 * runs with empty tables.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.SaatliUlasimListesi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class CevrimDisiKurumSecimiActivityTest {

    // gun d (1: Pazartesi) icin tek saat "07:0d" / "08:0d" / "09:0d"
    static List<SaatliUlasimListesi> ucSul(String a, String b) {
        // Also used by ModelTest. Institution a gets routes 1 and 3 and institution b gets route
        // 2, so the tests see one route list of two and one of one.
        List<SaatliUlasimListesi> l = new ArrayList<>();
        String[][] v = {{a, "Kadıköy-Tuzla", "07"}, {b, "Maslak-Şile", "08"}, {a, "Ümraniye-Tuzla", "09"}};
        for (String[] x : v) {
            SaatliUlasimListesi s = new SaatliUlasimListesi();
            s.setKurum(x[0]);
            s.setSaatliUlasimListesiAdi(x[1]);
            List<List<String>> gunler = Arrays.asList(s.getPtesiSaatler(), s.getSaliSaatler(), s.getCarsambaSaatler(),
                    s.getPersembeSaatler(), s.getCumaSaatler(), s.getCtesiSaatler(), s.getPazarSaatler());
            // d runs from 1 to 7 in the order Monday to Sunday, matching ISO day numbers, so the
            // first route's Monday entry is "07:01" and its Sunday entry is "07:07".
            for (int d = 1; d <= 7; d++) gunler.get(d - 1).add(String.format("%s:%02d", x[2], d));
            l.add(s);
        }
        return l;
    }

    private static List<String> ogeler(Spinner s) {
        List<String> l = new ArrayList<>();
        // An absent adapter gives an empty list instead of failing.
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) l.add(s.getAdapter().getItem(i).toString());
        return l;
    }

    private static void sec(Spinner s, String oge) {
        s.setSelection(ogeler(s).indexOf(oge));
        // Idling the main looper lets the spinner's selection listener run, which refills the
        // dependent spinner before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kurumSulVeBugununSaatiSecilipKaydedilir() {
        new SqlLiteHelper(RuntimeEnvironment.getApplication()).insertHareketBilgileri(ucSul("Sabancı", "Işık"));
        // The ISO day of week, Monday 1 to Sunday 7, matches the day index in ucSul; on a
        // Wednesday this gives ":03".
        String bugun = String.format(":%02d", LocalDate.now().getDayOfWeek().getValue());
        CevrimDisiKurumSecimiActivity ekran = Robolectric.setupActivity(CevrimDisiKurumSecimiActivity.class);
        Spinner kurum = ekran.findViewById(R.id.kurumSPN), sul = ekran.findViewById(R.id.sulSPN), saat = ekran.findViewById(R.id.saatSPN);
        // Each institution appears once and not in insertion order: here b's name comes before
        // a's.
        assertEquals(Arrays.asList("Işık", "Sabancı"), ogeler(kurum));
        sec(kurum, "Işık");
        assertEquals(Arrays.asList("Maslak-Şile"), ogeler(sul));
        // Only today's time for the selected route is offered, for example "08:03" on a Wednesday.
        assertEquals(Arrays.asList("08" + bugun), ogeler(saat));
        sec(kurum, "Sabancı");
        assertEquals(Arrays.asList("Kadıköy-Tuzla", "Ümraniye-Tuzla"), ogeler(sul));
        sec(sul, "Ümraniye-Tuzla");
        assertEquals(Arrays.asList("09" + bugun), ogeler(saat));

        ekran.findViewById(R.id.onayBTN).performClick();
        SharedPreferences sp = ekran.getSharedPreferences("SUL_BILGILERI", 0);
        // The three saved values are the route name, today's date in ISO form and the selected
        // time.
        assertEquals("Ümraniye-Tuzla " + LocalDate.now() + " 09" + bugun,
                sp.getString("SUL_ADI", null) + " " + sp.getString("TARIH", null) + " " + sp.getString("SAAT", null));
        assertEquals(BakiyeCekmeActivity.class.getName(), TestYardimcisi.sonrakiEkran(ekran));
        // The screen closes itself after handing over to the next one.
        assertTrue(ekran.isFinishing());
    }

    @Test
    public void saatListesiYoksaUyariVerirHicbirSeyKaydetmez() {
        // Nothing is inserted in this test, so every spinner is empty when the confirm button is
        // pressed.
        CevrimDisiKurumSecimiActivity ekran = Robolectric.setupActivity(CevrimDisiKurumSecimiActivity.class);
        ekran.findViewById(R.id.onayBTN).performClick();
        assertEquals(ekran.getString(R.string.uyari_sul_bilgisi_bulunamadi), TestYardimcisi.sonUyari());
        assertTrue(ekran.getSharedPreferences("SUL_BILGILERI", 0).getAll().isEmpty());
        // No activity is started on this path.
        assertNull(TestYardimcisi.sonrakiEkran(ekran));
    }
}
