/*
 * Lists the vehicle's card deduction records and refunds one after the user confirms it.
 * istekGonder serves both requests. With a null id it posts the credentials to the list endpoint
 * and passes the decoded list to hareketleriGoster. With an id it posts to the refund endpoint,
 * reports whether the refund was made, and then calls itself with null to reload the list. The
 * hareketler field holds the list currently shown, so a tapped row's position leads back to the
 * record whose id is refunded.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KartCekimHareketleri;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.JSONIslemiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;

/**
 * Aracin kart cekim hareketlerini listeler, secilen hareketin iadesini yapar.
 */
public class BakiyeIadeActivity extends AppCompatActivity {

    /**
     * List endpoint; it receives only kullanici and sifre.
     */
    String postHareketlerAdresi = "https://api.example/web/services/kartbakiyeislemleri/arackarthareketleri";
    /**
     * Refund endpoint; it additionally receives the id field.
     */
    String postIadeAdresi = "https://api.example/web/services/kartbakiyeislemleri/hareketiadesi";

    /**
     * Loaded once in onCreate and reused by every request.
     */
    KullaniciBilgisi kullaniciBilgisi;
    /**
     * Set only by hareketleriGoster, and the ListView rows are built from it in the same order, so
     * a row position indexes it directly. It is null after an empty result and before the first
     * response.
     */
    List<KartCekimHareketleri> hareketler;
    ListView hareketlerLSTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bakiye_iade);

        kullaniciBilgisi = new KartBakiyeCekmeGirisiModel(this).guvenlikBilgileri();
        hareketlerLSTV = findViewById(R.id.hareketlerLSTV);

        // tiklanan hareket icin iade onayi sor, evet ise iadeyi iste
        hareketlerLSTV.setOnItemClickListener((parent, view, position, id) ->
                new AlertDialog.Builder(this).setTitle(R.string.uyari).setMessage(R.string.iade_onay_sorusu)
                        .setPositiveButton(R.string.evet, (dialog, which) -> istekGonder(hareketler.get(position).getId()))
                        .setNegativeButton(R.string.hayir, null).show());

        // Initial load: a null id requests the list.
        istekGonder(null);
    }

    /**
     * Shows a notice that only OK can dismiss, because the Cancel button is disabled right after
     * show. Errors while building the dialog are only logged.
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

    /**
     * id null ise hareket listesini, degilse o hareketin iadesini sunucudan ister
     */
    private void istekGonder(final String id) {
        // Every call starts its own worker thread.
        new Thread(() -> {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("kullanici", kullaniciBilgisi.getKullaniciAdi()));
                nameValuePairs.add(new BasicNameValuePair("sifre", kullaniciBilgisi.getSifre()));
                // The id field is added only for refunds, and the same null test chooses the
                // endpoint below.
                if (id != null) {
                    nameValuePairs.add(new BasicNameValuePair("id", id));
                }

                HttpClient client = LoginActivity.getHttpsClient(new DefaultHttpClient(new BasicHttpParams()));
                HttpPost httpPost = new HttpPost(id == null ? postHareketlerAdresi : postIadeAdresi);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = client.execute(httpPost);

                // Any status other than 200 shows the data-validation warning, skipping both
                // decoding and the list refresh.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    runOnUiThread(() -> uyariVer(getString(R.string.uyari), getString(R.string.Veri_Dogrulama_Uyarisi)));
                    return;
                }

                // degerOku converts the response into text, which one of the two decoders below
                // then interprets depending on the request type.
                JSONIslemiModel jsonIslemiModel = new JSONIslemiModel(this);
                String veriJson = jsonIslemiModel.degerOku(response);
                if (id == null) {
                    List<KartCekimHareketleri> liste = jsonIslemiModel.kartCekimHareketleriJsonDecode(veriJson);
                    runOnUiThread(() -> hareketleriGoster(liste));
                } else {
                    boolean iadeYapildi = jsonIslemiModel.hareketIadesiJsonDecode(veriJson);
                    // The refresh runs after the alert has been shown and starts a new worker, so
                    // the list reflects the refund's outcome.
                    runOnUiThread(() -> {
                        uyariVer(getString(R.string.uyari), getString(iadeYapildi ? R.string.uyari_iade_yapildi : R.string.uyari_iade_yapilamadi));
                        // listeyi yenile
                        istekGonder(null);
                    });
                }
            } catch (Exception e) {
                // Network and decoding failures, for list and refund requests alike, end here with
                // the connection-problem warning.
                Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());
                runOnUiThread(() -> uyariVer(getString(R.string.uyari), getString(R.string.uyari_baglanti_problemi)));
            }
        }).start();
    }

    /* Hareketleri listede goster, hareket yoksa listeyi bosaltip uyar */
    private void hareketleriGoster(List<KartCekimHareketleri> liste) {
        // Assigned before the null check, so an empty result also clears the records that earlier
        // taps would have indexed.
        hareketler = liste;
        List<String> satirlar = new ArrayList<>();
        // A null list means no records: the warning is shown, and the adapter below receives an
        // empty satirlar, which clears the old rows.
        if (liste == null) {
            uyariVer(getString(R.string.uyari), getString(R.string.uyari_kart_hareketi_bulunamadi));
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            for (KartCekimHareketleri k : liste) {
                // Example: satirNum "3", kartNum "04A1" and islemTutari 2.5 give "3. 04A1  2.5"
                // followed by the currency string, two spaces and guncellemeTarihi.
                satirlar.add(k.getSatirNum() + ". " + k.getKartNum() + "  " + df.format(k.getIslemTutari()) + getString(R.string.tl) + "  " + k.getGuncellemeTarihi());
            }
        }
        hareketlerLSTV.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, satirlar));
    }
}
