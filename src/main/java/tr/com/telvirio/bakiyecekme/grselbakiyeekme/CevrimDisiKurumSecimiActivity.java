/*
 * Lets the user choose, from local SQLite data only, an institution, one of its sul lists and one
 * of today's times, then saves the choice and opens the balance deduction screen. The three
 * spinners cascade. A selection in kurumSPN refills sulSPN, and a selection in sulSPN refills
 * saatSPN with the times for the current weekday. kurumSecimiOnayClick writes the chosen sul name,
 * today's date and the chosen time to the SUL_BILGILERI preferences, then starts
 * BakiyeCekmeActivity and finishes.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

/**
 * Cevrim disi calisirken kurum, saatli ulasim listesi ve bugunku hareket saati secilir.
 */
public class CevrimDisiKurumSecimiActivity extends AppCompatActivity {

    // Gun adlari SqlLiteHelper'in kaydettigi gibi, Calendar.DAY_OF_WEEK sirasiyla (1: Pazar)
    String[] gunler = {"Pazar", "Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi"};

    /**
     * Created once in onCreate; all three lists come from it.
     */
    SqlLiteHelper sqlLiteHelper;
    Spinner kurumSPN, sulSPN, saatSPN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cevrim_disi_kurum_secimi);

        sqlLiteHelper = new SqlLiteHelper(this);
        kurumSPN = findViewById(R.id.kurumSPN);
        sulSPN = findViewById(R.id.sulSPN);
        saatSPN = findViewById(R.id.saatSPN);

        // kurum secilince ona bagli sul listesi, sul secilince bugunun saatleri doldurulur
        AdapterView.OnItemSelectedListener secimDinleyici = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String secilen = parent.getSelectedItem().toString();
                // The shared listener tells the spinners apart by identity. Anything other than
                // kurumSPN is treated as the sul spinner, and only sulSPN is registered besides
                // it.
                if (parent == kurumSPN) {
                    listeDoldur(sulSPN, sqlLiteHelper.kurumaBagliSUListesi(secilen));
                } else {
                    // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 indexes gunler; for example 4
                    // gives gunler[3], "Çarşamba".
                    listeDoldur(saatSPN, sqlLiteHelper.sulaBagliSaatListesi(secilen, gunler[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // The listeners are attached before the first fill, so the selection the spinner reports
        // for its first item can start the cascade.
        kurumSPN.setOnItemSelectedListener(secimDinleyici);
        sulSPN.setOnItemSelectedListener(secimDinleyici);

        listeDoldur(kurumSPN, sqlLiteHelper.kurumListesi());
    }

    /**
     * Replacing the adapter resets the selection, and an empty list leaves getSelectedItem null,
     * which the confirm handler checks.
     */
    private void listeDoldur(Spinner spinner, List<String> liste) {
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, liste));
    }

    /**
     * Shows a notice that only OK can dismiss, because the Cancel button is disabled after show.
     * Failures are logged only.
     */
    private void uyariVer(String baslik, String mesaj) {
        try {
            AlertDialog alert = new AlertDialog.Builder(this).setTitle(baslik).setMessage(mesaj)
                    .setPositiveButton(R.string.tamam, null).setNegativeButton(R.string.iptal, null).show();
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        } catch (Exception e) {
            Log.i("log_tag", "Uyarı oluşturma hatası KOD:" + e.toString());
        }
    }

    /* Secimi SUL_BILGILERI olarak kaydedip bakiye cekme sayfasini ac */
    public void kurumSecimiOnayClick(View v) {
        // saat listesi bos ise (sul yok veya bugun icin saat yok) bos deger kaydetme
        if (saatSPN.getSelectedItem() == null) {
            uyariVer(getString(R.string.uyari), getString(R.string.uyari_sul_bilgisi_bulunamadi));
            return;
        }
        // apply writes the file asynchronously, but other getSharedPreferences readers in this
        // process see the new values at once. The date uses the yyyy-MM-dd pattern and the
        // device's current time.
        getSharedPreferences("SUL_BILGILERI", MODE_PRIVATE).edit()
                .putString("SUL_ADI", sulSPN.getSelectedItem().toString())
                .putString("TARIH", new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()))
                .putString("SAAT", saatSPN.getSelectedItem().toString())
                .apply();

        // finish removes this screen, so Back from the deduction screen does not return to the
        // selection.
        startActivity(new Intent(this, BakiyeCekmeActivity.class));
        finish();
    }
}
