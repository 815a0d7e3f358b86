package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.ExSSLSocketFactory;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.GPSTracker;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.JSONIslemiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code used to match the permission callback to this request.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1907;

    // CDisi oturum bilgisi bilgileri icin
    String CDISI_OTURUM_BILGISI;
    String CDISI_OTURUM;
    String PLAKA;
    boolean cDisiOturumAcik;

    // kullanilacak degiskenler
    GPSTracker gpsTracker;
    String postAdresi = "https://api.example/web/services/kartbakiyeislemleri/kulluygulamagirisi";

    String KULLANICI_USERNAME, KULLANICI_SIFRESI;

    // constructor
    public LoginActivity() {
        // These strings are the preference file name and keys used for the offline session, and
        // the form field names of the login POST.
        CDISI_OTURUM_BILGISI = "CDisiOturumBilgisi";
        CDISI_OTURUM = "CDisiOturum";
        PLAKA = "Plaka";
        KULLANICI_USERNAME = "kullanici";
        KULLANICI_SIFRESI = "sifre";
        // This is the value written as the offline session flag; nothing in this class changes it.
        cDisiOturumAcik = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Uygulamanin kullandigi izinleri iste
        checkAndRequestPermissions();

        // Konum istekleri icin
        gpsTracker = new GPSTracker(this);

        // The location label is filled only when tracking is on; otherwise the user is sent to the
        // location settings prompt.
        if(gpsTracker.getIsGPSTrackingEnabled()){
            TextView lokasyonBilgisiTXTV = findViewById(R.id.lokasyonBilgisiTXTV);
            lokasyonBilgisiTXTV.setText(gpsTracker.getAddressLine(this));
        }else{
            gpsTracker.showSettingsAlert();
        }


        // Model uzerinden sunucuya ait butun bilgileri alip islemleri yapan sinifi cagir
        KartBakiyeCekmeGirisiModel kartBakiyeCekmeGirisiModel = new KartBakiyeCekmeGirisiModel(this);

        // sistemde herhangi bir girisin yapilip yapilmadigini kontrol et
        Boolean sistemGirisi = kartBakiyeCekmeGirisiModel.sistemGirisKontrolu();

        // Eger sistemde bir giris var ise, direk ana sayfaya gitsin
        if(sistemGirisi){
            // A stored login skips this screen; anaActivityAc also finishes this activity, so Back
            // does not return to it.
            anaActivityAc();
        }
    }

    /**
     * Bu metot, hata oldugunda onu kullaniciya bildirir
     */
    private void uyariVer(String baslik, String mesaj){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(baslik); // Set Alert Title
            builder.setMessage(mesaj).setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.iptal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // The dialog buttons exist only after show(), so this call must come after it; the
            // negative button stays visible but cannot be pressed.
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        }catch (Exception ex){
            Log.i("log_tag", "Uyarı oluşturma hatası KOD:"+ex.toString());
        }
    }

    /**
     * Bu metot kullaniciya cevrimdisi islemlere
     * devam etmek isteyip istemedigini sorar
     */
    private void cevrimDisiBaglantiOnerisi(String baslik, String mesaj, final String plakaBilgisi){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(baslik); // Set Alert Title
            builder.setMessage(mesaj).setPositiveButton(R.string.evet, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // oturumu acik olarak kaydet ve su anki plakayida alıp kullanacagiz cevrimdisi islemler için
                            SharedPreferences sharedPreferences = getSharedPreferences(CDISI_OTURUM_BILGISI, Context.MODE_PRIVATE);
                            SharedPreferences.Editor preferenceseditor = sharedPreferences.edit();
                            // cDisiOturumAcik is always true from the constructor, so choosing yes
                            // always marks the offline session as open.
                            preferenceseditor.putBoolean(CDISI_OTURUM, cDisiOturumAcik);
                            preferenceseditor.putString(PLAKA, plakaBilgisi);
                            preferenceseditor.apply();

                            cDisiKurumSecimiActivityAc();
                        }
                    })
                    .setNegativeButton(R.string.hayir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception ex){
            Log.i("log_tag", "Uyarı oluşturma hatası KOD:"+ex.toString());
        }
    }

    /* UI uzerinden gelen olaylari buradan yakalayip degerlendiriyoruz */
    public void kbcGirisClick(View v) {
        // form elemanlarini yakala
        EditText kullaniciAdiETXT = findViewById(R.id.kullaniciAdiETXT);
        EditText sifreETXT = findViewById(R.id.sifreETXT);

        // Model uzerinden sunucuya ait butun bilgileri alip islemleri yapan sinifi cagir
        KartBakiyeCekmeGirisiModel kartBakiyeCekmeGirisiModel = new KartBakiyeCekmeGirisiModel(this);

        //gelen kullanicinin bilgilerini tutmak icin nesneye ait degiskeni olustur
        KullaniciBilgisi kullaniciBilgisi = new KullaniciBilgisi();

        // kullanici adinin bos olmadigina emin olalim
        if(!kullaniciAdiETXT.getText().toString().isEmpty()){
            // kullanici adini al
            kullaniciBilgisi.setKullaniciAdi(kullaniciAdiETXT.getText().toString());

            // sifreyi kotrol et
            int sifreKontrolu = kartBakiyeCekmeGirisiModel.sifreKontrolu(sifreETXT.getText().toString());
            // A positive result is used as a string resource id for the warning text, so
            // sifreKontrolu must return a valid id or 0 and below for a valid password.
            if(sifreKontrolu > 0){ // eger sifre hatali ise uyar
                uyariVer(getString(R.string.uyari), getString(sifreKontrolu));
            }else{ // sifre kontrolu dogru ise devam et
                // sunucuya giris kontrolu yap, bunun icin
                // giris kontrolunu yapan async task i kullanalim
                // endpoint sunucuya giden post istek
                // oncelikle internet baglantisini kontrol et
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // With no active connected network, the user is offered offline mode instead of a
                // request.
                if (networkInfo != null && networkInfo.isConnected()) {

                    // kullanici sifresini ekleyelim
                    kullaniciBilgisi.setSifre(sifreETXT.getText().toString());

                    // execute the connection
                    new BackgroundKullaniciControllerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, kullaniciBilgisi);
                } else {

                    // The username is passed as the plate value that is stored for offline work.
                    cevrimDisiBaglantiOnerisi(getString(R.string.uyari), getString(R.string.uyari_baglanti_problemi)+"\n\n"+kullaniciBilgisi.getKullaniciAdi()+" "+getString(R.string.uyar_cevrim_disi), kullaniciBilgisi.getKullaniciAdi());
                }
            }
        }else{ // Eger kullanici adi bos ise bir uyari ver
            uyariVer(getString(R.string.uyari),getString(R.string.uyari_zorunlu_kullanici_adi));
        }
    }

    /**
     * cevrim disi kurum secimi acma
     */
    private void cDisiKurumSecimiActivityAc(){
        // Intent yardimiyla cevrim disi kurum secimi sayfasini baslat
        Intent i = new Intent(this, CevrimDisiKurumSecimiActivity.class);
        startActivity(i);
    }

    /**
     * Ana activity sayfasini acmak icin bu metotu cagir
     */
    private void anaActivityAc(){
        // Intent yardimiyla ana sayfayi baslat
        Intent i = new Intent(this, AnaActivity.class);
        startActivity(i);

        // Ana sayfa acildiktan sonra bu sayfaya geri dönmemesi icin
        // sayfayi sonlandiriyoruz.
        finish();
    }

    /**
     * Kullanicinin giris kontrolunu gerceklestiren bu islemi
     * background threadde async task yardimiyla yapacagiz
     */
    public class BackgroundKullaniciControllerTask extends AsyncTask<KullaniciBilgisi, Void, Void> {

        /**
         * The dialog belongs to the activity and is shown in onPreExecute on the UI thread.
         */
        private ProgressDialog Dialog = new ProgressDialog(LoginActivity.this);

        @Override
        protected Void doInBackground(final KullaniciBilgisi... params) {

            final KullaniciBilgisi kullaniciBilgisi = params[0];

            // The request runs here in doInBackground, so the progress dialog stays up until the
            // server has answered.
            new Runnable() {
                String uyariMesaji = null;

                @Override
                public void run() {
                    try{
                        // Kullanici gercekten sistemi kullanmaya uygun mu?
                        // post istegini kullanicinin adi ve parolasiyla birlikte yapiyoruz

                        // nesne neme degiskenleri olustur
                        List<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, kullaniciBilgisi.getKullaniciAdi()));
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, kullaniciBilgisi.getSifre()));

                        HttpParams httpParams = new BasicHttpParams();
                        // The request uses HTTP/1.1.
                        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
                        // getHttpsClient returns null on any setup error; execute then throws a
                        // NullPointerException, which the catch below turns into the offline
                        // suggestion.
                        HttpClient client = getHttpsClient(defaultHttpClient);
                        HttpConnectionParams.setTcpNoDelay(httpParams, true);
                        HttpPost httpPost = new HttpPost(postAdresi);
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                        httpPost.setEntity(entity);

                        // bu metot ile yanit sonucunu alalim
                        HttpResponse response = client.execute(httpPost);

                        // http durumunu alalim
                        int statusCode = response.getStatusLine().getStatusCode();

                        if ( statusCode == HttpStatus.SC_OK ) { // eger istek basariliysa

                            // json islemini yapacak modeli cagiralim burada
                            JSONIslemiModel jsonIslemiModel = new JSONIslemiModel(LoginActivity.this);

                            // json yanitini metin olarak alalim
                            String veriJson = jsonIslemiModel.degerOku(response);

                            JSONObject veriObject;
                            // Eline ulasan json metnini
                            // Json objesine donustur
                            if(veriJson != null){

                                // Gelen String degeri JSON'a donustur
                                veriObject = new JSONObject(veriJson);

                                // eger giris basarili ise ana sayfaya gecis yapalim
                                if(veriObject.getBoolean("sistemGirisi")){

                                    // su anki tarih ve saat bilgisini almak icin
                                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    Calendar calendar = Calendar.getInstance();

                                    // sistem girisini sqlite icine kaydet
                                    SqlLiteHelper sqlLiteHelper = new SqlLiteHelper(getApplicationContext());

                                    // kayittarihini ekleyip kaydet
                                    kullaniciBilgisi.setKayitTarihi(simpleDate.format(calendar.getTime()));
                                    sqlLiteHelper.insertKullaniciOturumu(kullaniciBilgisi);

                                    // Ana sayfaya gec
                                    anaActivityAc();

                                }else{

                                    // sifre hatali veya kullanici hatali
                                    uyariMesaji = veriObject.getString("uyari");
                                }

                            }

                        }else{ // istek basarisizsa veri dogrulama uyarisini goster
                            // Only status 200 counts as success; any other code, including other
                            // 2xx codes, shows the data validation warning.
                            uyariMesaji = getString(R.string.Veri_Dogrulama_Uyarisi);
                        }

                        // uyariMesaji stays null after a successful login and when degerOku
                        // returns null, so in both cases no dialog is shown.
                        if(uyariMesaji != null){
                            // The dialog is built on the UI thread because this code runs on a
                            // background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uyariVer(getString(R.string.uyari), uyariMesaji);
                                }
                            });
                        }
                    }catch (Exception ex){

                        Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:"+ex.getMessage());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cevrimDisiBaglantiOnerisi(getString(R.string.uyari), getString(R.string.uyari_baglanti_problemi)+"\n\n"+kullaniciBilgisi.getKullaniciAdi()+" "+getString(R.string.uyar_cevrim_disi), kullaniciBilgisi.getKullaniciAdi());
                            }
                        });
                    }
                }
            }.run();

            return null;
        }


        @Override
        protected void onPreExecute() {
            this.Dialog.setMessage(getString(R.string.loadingKullaniciKonrolu));
            this.Dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            this.Dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
        }
    }

    /**
     * https yardimci methodu
     * verilen istemcinin baglanti yoneticisine https semasini kaydedip
     * yeni bir istemci olusturur, hata olursa null doner
     */
    public static HttpClient getHttpsClient(HttpClient client) {

        DefaultHttpClient ret = null;

        try {

            // varsayilan sertifika dogrulamasi kullanilir
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments make the TLS context use the default key managers, trust managers and
            // random source.
            ctx.init(null, null, null);
            SSLSocketFactory ssf =new ExSSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // This registers https on port 443 in the connection manager of the client that was
            // passed in, so that client is changed too.
            sr.register(new Scheme("https", ssf, 443));
            // The returned client shares the passed client's connection manager and params.
            ret = new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns false only when a permission request was sent. The answer arrives later in the
     * permission callback with REQUEST_ID_MULTIPLE_PERMISSIONS. Returns true when nothing is
     * missing or when the request call throws.
     */
    private  boolean checkAndRequestPermissions() {
        int permissionINTERNET = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int permissionREAD_CONTACT = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int permissionACCESS_FINE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionVIBRATE = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
        int permissionACCESS_COARSE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionREAD_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionREAD_PHONE_STATE = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int permissionRECEIVE_BOOT_COMPLETED = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionINTERNET != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (permissionREAD_CONTACT != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (permissionACCESS_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionACCESS_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionREAD_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionRECEIVE_BOOT_COMPLETED != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }

        try {
            // An empty list means every checked permission is already granted.
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

}
