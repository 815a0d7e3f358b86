/*
 * Queries the remaining balance of an NFC card held to the device, without deducting anything.
 * While the activity is resumed, foreground dispatch routes scanned tags back to this same
 * instance through a single-top PendingIntent. onNewIntent turns the tag id into a hex card number
 * and posts it, together with the stored user name and password, to postAdresi on a background
 * thread. The result returns to the UI thread either as the formatted balance in bakiyeBilgisiTXTV
 * or as an alert through uyariVer. Scans are handled only between onResume and onPause, because
 * dispatch is enabled and disabled in those two calls.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.JSONIslemiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;

/**
 * NFC ile okutulan kartin kalan bakiyesini sorgular, bakiye cekilmez.
 */
public class BakiyeBilgisiActivity extends AppCompatActivity {

    /**
     * Endpoint for the balance query; onNewIntent posts the form fields kullanici, sifre and
     * kart_num here.
     */
    String postAdresi = "https://api.example/web/services/kartbakiyeislemleri/kartbakiyesorgulama";

    /**
     * Stays null when the device has no NFC or getDefaultAdapter throws; onResume and onPause then
     * depend on their catch blocks.
     */
    NfcAdapter nfcAdapter;
    TextView bakiyeBilgisiTXTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bakiye_bilgisi);

        bakiyeBilgisiTXTV = findViewById(R.id.bakiyeBilgisiTXTV);
        // An exception from getDefaultAdapter is swallowed, leaving nfcAdapter null.
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NFC olmayan cihazda nfcAdapter null olur, hata yakalanir
        try {
            // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag intent reach the running instance
            // through onNewIntent instead of stacking a second copy of this screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, BakiyeBilgisiActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Dispatch is requested with an empty filter array and no tech lists.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the enable call in onResume, so this activity stops receiving tags once
            // it leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a notice that only OK can dismiss: the Cancel button is added and then disabled.
     * Errors while building the dialog are logged, not thrown.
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

    /* Kart numarasi, bakiye cekme sayfasindaki gibi her bayt iki buyuk hex hanesi */
    private String hexKartNumarasi(byte[] dizi) {
        // Example: id bytes 0x04 and 0xA1 give "04A1". %02X formats a negative byte by its
        // unsigned value, so every byte yields exactly two digits.
        StringBuilder out = new StringBuilder();
        for (byte b : dizi) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that carry no tag extra are ignored.
        if (!intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        final String kartNum = hexKartNumarasi(tag.getId());
        // Credentials are read on the UI thread before the worker starts, and the lambda captures
        // this final reference together with kartNum.
        final KullaniciBilgisi kullaniciBilgisi = new KartBakiyeCekmeGirisiModel(this).guvenlikBilgileri();

        // The network call runs off the main thread, and every UI change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("kullanici", kullaniciBilgisi.getKullaniciAdi()));
                nameValuePairs.add(new BasicNameValuePair("sifre", kullaniciBilgisi.getSifre()));
                nameValuePairs.add(new BasicNameValuePair("kart_num", kartNum));

                // A new HTTPS client is built for each scan by wrapping a fresh DefaultHttpClient
                // with LoginActivity.getHttpsClient.
                HttpClient client = LoginActivity.getHttpsClient(new DefaultHttpClient(new BasicHttpParams()));
                HttpPost httpPost = new HttpPost(postAdresi);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = client.execute(httpPost);

                // Any status other than 200 shows the data-validation warning and returns before
                // the body is read.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    runOnUiThread(() -> uyariVer(getString(R.string.uyari), getString(R.string.Veri_Dogrulama_Uyarisi)));
                    return;
                }

                // The text that degerOku takes from the response is parsed as a JSON object.
                // uyariVarMi then chooses between showing the server's uyari text and showing
                // kalanBakiye.
                JSONObject veriObject = new JSONObject(new JSONIslemiModel(this).degerOku(response));
                if (veriObject.getBoolean("uyariVarMi")) {
                    String uyari = veriObject.getString("uyari");
                    runOnUiThread(() -> uyariVer(getString(R.string.uyari), uyari));
                } else {
                    double bakiye = veriObject.getDouble("kalanBakiye");
                    // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 12.5
                    // shows as "12.5", 7.0 as "7" and 3.456 as "3.46".
                    runOnUiThread(() -> bakiyeBilgisiTXTV.setText(getString(R.string.kalanBakiye) + " " + new DecimalFormat("#.##").format(bakiye) + getString(R.string.tl)));
                }
            } catch (Exception e) {
                // Network errors, parse errors and missing JSON keys all end here and show the
                // connection-problem warning.
                Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());
                runOnUiThread(() -> uyariVer(getString(R.string.uyari), getString(R.string.uyari_baglanti_problemi)));
            }
        }).start();
    }
}
