/*
 * Edits the device record that SqlLiteHelper.cihazBilgisi returns. onCreate fills the five fields
 * from that record when one exists. cihazBilgileriKaydetClick builds a CihazBilgileri from the
 * fields and inserts it when no record exists yet, or updates it otherwise. The ICCID field is
 * locked as soon as a record is found or saved.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CihazBilgileri;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

/**
 * Cihaz bilgilerini SQLite uzerinden gosterir, duzenler ve kaydeder.
 */
public class CihazBilgileriActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used both to load and to save.
     */
    SqlLiteHelper sqlLiteHelper;
    EditText plakaETXT, cihazAdiETXT, cihazKurumNumarasiETXT, cihazNumarasiETXT, iccidNumarasiETXT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cihaz_bilgileri);

        sqlLiteHelper = new SqlLiteHelper(this);
        plakaETXT = findViewById(R.id.plakaETXT);
        cihazAdiETXT = findViewById(R.id.cihazAdiETXT);
        cihazKurumNumarasiETXT = findViewById(R.id.cihazKurumNumarasiETXT);
        cihazNumarasiETXT = findViewById(R.id.cihazNumarasiETXT);
        iccidNumarasiETXT = findViewById(R.id.iccidNumarasiETXT);

        // kayitli cihaz varsa bilgilerini goster
        CihazBilgileri cihazBilgileri = sqlLiteHelper.cihazBilgisi();
        // Null means nothing has been saved yet, so the fields stay empty and the ICCID stays
        // editable.
        if (cihazBilgileri != null) {
            plakaETXT.setText(cihazBilgileri.getPlaka());
            cihazAdiETXT.setText(cihazBilgileri.getCihazAdi());
            cihazKurumNumarasiETXT.setText(cihazBilgileri.getCihazKurumNumarasi());
            cihazNumarasiETXT.setText(cihazBilgileri.getCihazNumarasi());
            iccidNumarasiETXT.setText(cihazBilgileri.getIccidNumarasi());
            // updateCihazBilgisi kaydi ICCID ile bulur, kayittan sonra ICCID degistirilemez
            iccidNumarasiETXT.setEnabled(false);
        }
    }

    public void cihazBilgileriKaydetClick(View v) {
        // All five values are taken exactly as typed, empty strings included; nothing is
        // validated.
        CihazBilgileri cihazBilgileri = new CihazBilgileri();
        cihazBilgileri.setPlaka(plakaETXT.getText().toString());
        cihazBilgileri.setCihazAdi(cihazAdiETXT.getText().toString());
        cihazBilgileri.setCihazKurumNumarasi(cihazKurumNumarasiETXT.getText().toString());
        cihazBilgileri.setCihazNumarasi(cihazNumarasiETXT.getText().toString());
        cihazBilgileri.setIccidNumarasi(iccidNumarasiETXT.getText().toString());

        // ilk kayit eklenir, sonrakiler guncellenir
        if (sqlLiteHelper.cihazBilgisi() == null) {
            sqlLiteHelper.insertCihazBilgisi(cihazBilgileri);
        } else {
            sqlLiteHelper.updateCihazBilgisi(cihazBilgileri);
        }
        // Locks the ICCID after the first save as well, matching the state onCreate sets when it
        // finds a stored record.
        iccidNumarasiETXT.setEnabled(false);

        Toast.makeText(this, R.string.cihaz_bilgileri_kaydedildi, Toast.LENGTH_SHORT).show();
    }
}
