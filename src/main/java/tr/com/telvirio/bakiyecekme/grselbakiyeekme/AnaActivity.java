/*
 * Runs the main menu screen of the card balance app: it confirms a stored login, talks to the web
 * service in the background and opens the other screens on button clicks. onCreate drives the
 * start-up path: session check, optional upload of offline card records read from SQLite,
 * collection of device identifiers, then three parallel requests for the connection report, the
 * timed transport list and the user's authority. Each request follows one pattern: an AsyncTask
 * shows a progress dialog and starts a plain thread that posts URL-encoded form fields over HTTPS
 * through getHttpsClient, reads the JSON reply, and sends any warning back to the UI thread
 * through uyariVer. The credentials in kullaniciBilgisi and the device fields filled by
 * cihazBilgileriAl are shared state read by those threads, so they must be set before the tasks
 * start. Refund and job-closing actions sit behind a password dialog that compares against the
 * stored password and sends the user to the login screen on a mismatch.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CevrimDisiKartHareketi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.SaatliUlasimListesi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.ExSSLSocketFactory;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.JSONIslemiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;

public class AnaActivity extends AppCompatActivity {

    /**
     * Endpoints of the web service; each background task posts its form to one of these with
     * HttpPost.
     */
    String postCDisiBAktarmaAdresi="https://api.example/web/services/kartbakiyeislemleri/cevrimdisicekilenbakiyeler";
    String postAracIsKapatmaAdresi="https://api.example/web/services/kartbakiyeislemleri/araciskapatma";
    String postSULAdresi ="https://api.example/web/services/kartbakiyeislemleri/saatliulasimlistesi";
    String postCihazBaglantiBilgisi="https://api.example/web/services/cihazbaglantiislemleri/cihazbaglantibilgisi";
    String postKullaniciYetkiGrubu="https://api.example/web/services/cihazbaglantiislemleri/kullaniciyetkisorgusu";

    /**
     * Form field names used as the keys of the BasicNameValuePair lists, so the server reads each
     * value under these names.
     */
    String OTURUM_BILGISI="OturumBilgisi";
    String KULLANICI_USERNAME ="kullanici";
    String KULLANICI_SIFRESI="sifre";
    String CDISI_HAREKETLER="cevrimdisiHareketler";
    String PLAKA="plaka";
    String CIHAZ_ADI="cihaz_adi";
    String CIHAZ_KURUM_NUMARASI="cihaz_kurum_num";
    String CIHAZ_NUMARASI="cihaz_numarasi";
    String ICCID_NUMARASI="iccid_numarasi";
    String IS_NUMARASI="is_numarasi";
    String YETKI_GRUBU="yetki_grubu";

    /**
     * Authority group name that onCreate passes to the authority query as its only parameter; the
     * reply decides whether the settings button is visible.
     */
    String cihazAyariYetkisi="Administrator";

    private String cDisiDosyaAdi="cevrimdisi_kart_hareketleri";
    private String sulDosyaAdi="saatli_ulasim_listesi";

    /**
     * Point at the widgets of the most recently opened password dialog; each password dialog
     * reassigns them before setting its click listener.
     */
    EditText sifreOnayiETXT;
    Button sifreOnayiBTN;

    /**
     * plaka is sent in the connection report and is set to an empty string by cihazBilgileriAl,
     * while plakaBilgisi holds the plate typed into the plate dialog and is sent when closing the
     * vehicle job. plakaBilgisi stays null until that dialog has been confirmed once.
     */
    String plaka;
    String plakaBilgisi;
    /**
     * Filled by cihazBilgileriAl and read by the connection report thread, which is why onCreate
     * calls cihazBilgileriAl before starting that task.
     */
    String cihazAdi;
    String cihazKurumNumarasi;
    String cihazNumarasi;
    String iccidNumarasi;
    String isNumarasi;

    /**
     * Starts as an empty object and is replaced in onCreate with the stored credentials; the
     * password dialogs and most background requests read the user name and password from it.
     */
    KullaniciBilgisi kullaniciBilgisi=new KullaniciBilgisi();

    /**
     * Created in onCreate from the application context and used to update the user session on exit
     * or when no network is found.
     */
    private SqlLiteHelper sqlLiteHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ana);

        // Has to exist before the network check below, because agYokGuvenliCikis uses it during
        // onCreate.
        sqlLiteHelper=new SqlLiteHelper(getApplicationContext());

        KartBakiyeCekmeGirisiModel kartBakiyeCekmeGirisiModel=new KartBakiyeCekmeGirisiModel(this);

        // With no open session the login screen opens and onCreate returns before touching any
        // view or starting a request.
        Boolean sistemGirisi=kartBakiyeCekmeGirisiModel.sistemGirisKontrolu();

        if(sistemGirisi==false){
            girisActivityAc();
            return;
        }else{

            // guvenlikBilgileri supplies the user name and password used for the name label, the
            // password dialogs and the requests.
            kullaniciBilgisi=kartBakiyeCekmeGirisiModel.guvenlikBilgileri();
        }
        String gCKAdi;

        // Names longer than 15 characters lose their last six and get an ellipsis. Example: a
        // 20-character name keeps its first 14 characters and shows as "(" + those 14 + "...)".
        // Names of 15 characters or fewer appear whole in parentheses.
        int kullaniciAdiUzunlugu=kullaniciBilgisi.getKullaniciAdi().length();

        if(kullaniciAdiUzunlugu>15){

            gCKAdi="("+kullaniciBilgisi.getKullaniciAdi().substring(0,kullaniciAdiUzunlugu-6)+"...)";

        }else{

            gCKAdi="("+kullaniciBilgisi.getKullaniciAdi()+")";
        }

        Button guvenliCikisBtn=findViewById(R.id.sGuvenliCikisBTN);

        // The shortened name is appended to the label text the button already has.
        guvenliCikisBtn.setText(guvenliCikisBtn.getText()+gCKAdi);


        // Offline records are uploaded only when a connected network is reported. Otherwise a
        // warning is shown and the session is updated through agYokGuvenliCikis, and start-up
        // still goes on to the requests below.
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni=cm.getActiveNetworkInfo();

        if(ni != null && ni.isConnected()){

            // An empty string here means no offline records, and the upload task then sends
            // nothing.
            String veriler=cevrimDisiVerileriOku();
            // THREAD_POOL_EXECUTOR lets this task and the three below run side by side instead of
            // one after another on the default serial executor.
            new BackgroundCevrimdisiHareketleriAktarmaController().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, veriler);

        }else{

            uyariVer(getString(R.string.uyari),getString(R.string.Internet_Uyarisi));
            agYokGuvenliCikis();
        }

        // Must run before the connection report task, whose thread reads the device fields set
        // here.
        cihazBilgileriAl();
        new BackgroundCihazBaglantiBildirimiController().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new BackgroundSaatliUlasimListesiBilgileriControllerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The authority group name travels as the task's single argument and is read back as
        // params[0].
        new BackgroundKullaniciYetkiSorgusuController().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,cihazAyariYetkisi);
    }

    /**
     * Reads every stored offline card record through SqlLiteHelper and serializes the list with
     * Gson into a JSON array string. With no records it returns an empty string, which the upload
     * task treats as nothing to send.
     */
    private String cevrimDisiVerileriOku(){

        Gson gson=new Gson();
        SqlLiteHelper sqlLiteHelper=new SqlLiteHelper(getApplicationContext());

        String jsonVerisi;

        List<CevrimDisiKartHareketi> cevrimDisiKartHareketis=sqlLiteHelper.tumCDisiBakiyeCekmeLitesi();

        if(cevrimDisiKartHareketis.size()>0){

            jsonVerisi=gson.toJson(cevrimDisiKartHareketis);

        }else{

            jsonVerisi="";
        }
        return jsonVerisi;
    }

    /**
     * Shows a modal alert whose OK button cancels the dialog and whose Cancel button is disabled
     * right after showing, so only OK closes it. Any exception while building or showing the
     * dialog is only logged; background threads reach this method through runOnUiThread.
     */
    private void uyariVer(String baslik,String mesaj){

        try{

            AlertDialog.Builder builder=new AlertDialog.Builder(AnaActivity.this);

            builder.setTitle(baslik);
            builder.setMessage(mesaj)
                    .setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }
                    })
                    .setNegativeButton(R.string.iptal, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                        }
                    });
            //Oluşturmak için.
            final AlertDialog alert = builder.create();

            alert.show();

            // The button is fetched after show() because the dialog builds its buttons when first
            // shown; before that getButton can return null.
            Button negative=alert.getButton(DialogInterface.BUTTON_NEGATIVE);

            negative.setEnabled(false);

        }catch (Exception e){
            Log.i("log_tag", "Uyarı oluşturma hatası KOD:" + e.toString());
        }
    }

    /**
     * Opens LoginActivity and finishes this screen, so going back does not return here.
     */
    private void girisActivityAc(){
        Intent intent =new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same steps as girisActivityAc; the password dialogs call it on a wrong password, which
     * closes this screen.
     */
    private void loginActivityAc(){
        Intent intent =new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reached only after the password check in bakiyeIadeIslemiClick; unlike the login path it
     * keeps this screen on the back stack.
     */
    private void bakiyeIadeActivityAc(){
        Intent intent =new Intent(this,BakiyeIadeActivity.class);
        startActivity(intent);
    }

    /**
     * These click handlers each open one screen and leave this one on the back stack, so Back
     * returns to the menu.
     */
    public void bakiyeCekmeClick(View view){
        Intent intent = new Intent(this, BakiyeCekmeActivity.class);
        startActivity(intent);
    }

    public void bakiyeBilgisiClick(View view){
        Intent intent = new Intent(this, BakiyeBilgisiActivity.class);
        startActivity(intent);
    }

    public void cihazBilgileriClick(View view){
        Intent intent = new Intent(this, CihazBilgileriActivity.class);
        startActivity(intent);
    }

    public void webUyglamasiActivityAc(View view){
        Intent intent=new Intent(this,WebUyglamasiActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for the password again before opening the refund screen. A match dismisses the dialog
     * and opens BakiyeIadeActivity; a mismatch opens the login screen and finishes this one. The
     * check is an exact String.equals against the stored password, so case and spaces count.
     */
    public void bakiyeIadeIslemiClick(View view){

        try{
            //Custom Dialog oluşturuyoruz
            final Dialog sifreDogrulamaDialog = new Dialog(AnaActivity.this);
            sifreDogrulamaDialog.setContentView(R.layout.sifre_dogrulama);
            sifreDogrulamaDialog.setTitle(R.string.sifre_onayi);

            //Custom Dialog'da bulunan elemanları buluyoruz
            sifreOnayiBTN=sifreDogrulamaDialog.findViewById(R.id.sifreOnayiBTN);
            sifreOnayiETXT=sifreDogrulamaDialog.findViewById(R.id.sifreOnayETXT);

            sifreDogrulamaDialog.show();

            // The listener reads sifreOnayiETXT when clicked, so it uses whatever the field holds
            // then, the EditText of the latest password dialog.
            sifreOnayiBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(sifreOnayiETXT.getText().toString().equals(kullaniciBilgisi.getSifre())) {

                        sifreDogrulamaDialog.dismiss();
                        bakiyeIadeActivityAc();

                    }else{

                        loginActivityAc();
                    }
                }
            });

        }catch (Exception e){
            Log.i("log_tag", "Bakiye iade işlem butonu hatası KOD:" + e.toString());
        }

    }

    /**
     * Confirms a deliberate logout. Yes updates the user session through SqlLiteHelper first and
     * then finishes the activity, so the session change is made before the screen closes; No only
     * cancels the dialog.
     */
    public void guvenliCikisClick(View view){

        try{

            AlertDialog.Builder builder =new AlertDialog.Builder(AnaActivity.this);

            builder.setTitle(getString(R.string.uyari));
            builder.setMessage(getString(R.string.sistemGuvenliCikisiUyarisi))
                    .setPositiveButton(R.string.evet, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            sqlLiteHelper.updateKullaniciOturumu();

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.hayir, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            //Oluşturmak için.
            final AlertDialog alert = builder.create();

            alert.show();


        }catch (Exception e){
            Log.i("log_tag", "Bakiye iade işlem butonu hatası KOD:" + e.toString());
        }

    }

    /**
     * Updates the user session when start-up finds no connected network; a failure is only logged,
     * and the screen stays open.
     */
    public void agYokGuvenliCikis(){

        try{
            sqlLiteHelper.updateKullaniciOturumu();

        }catch (Exception e){
            Log.i("log_tag", "Bakiye iade işlem butonu hatası KOD:" + e.toString());
        }

    }

    /**
     * Password-gated closing of the vehicle job. On a match the closing request starts and the
     * dialog is dismissed; on a mismatch the login screen opens. The first request sends
     * plakaBilgisi as it stands, which is null if the plate dialog has never been confirmed.
     */
    public void aracIsKapatmaClick(View view){

        try{

            final Dialog sifreDogrulamaDialog = new Dialog(AnaActivity.this);
            sifreDogrulamaDialog.setContentView(R.layout.sifre_dogrulama);
            sifreDogrulamaDialog.setTitle(R.string.sifre_onayi);

            //Custom Dialog'da bulunan elemanları buluyoruz
            sifreOnayiBTN=sifreDogrulamaDialog.findViewById(R.id.sifreOnayiBTN);
            sifreOnayiETXT=sifreDogrulamaDialog.findViewById(R.id.sifreOnayETXT);

            sifreDogrulamaDialog.show();

            sifreOnayiBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(sifreOnayiETXT.getText().toString().equals(kullaniciBilgisi.getSifre())) {

                        new BackgroundAracIsKapatmaController().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        sifreDogrulamaDialog.dismiss();

                    }else{

                        loginActivityAc();
                    }
                }
            });

        }catch (Exception e){
            Log.i("log_tag", "Bakiye iade işlem butonu hatası KOD:" + e.toString());
        }

    }

    /**
     * Collects the identifiers sent by the connection report. The TelephonyManager calls require
     * the phone state permission. cihazAdi is built from the manufacturer, model, release and the
     * name of the VERSION_CODES field whose value is SDK_INT, separated by spaces. An exception is
     * only logged, and any field after the failing call keeps its previous value.
     */
    private void cihazBilgileriAl(){
        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            iccidNumarasi = tm.getSimSerialNumber();
            cihazNumarasi=tm.getDeviceId();
            // The reflected fields come in no set order, so the name is found by its value.
            String surumAdi="";
            for(Field surum:Build.VERSION_CODES.class.getFields()){
                if(Modifier.isStatic(surum.getModifiers())
                        && surum.getInt(null)==android.os.Build.VERSION.SDK_INT){
                    surumAdi=surum.getName();
                }
            }
            cihazAdi=Build.MANUFACTURER
                    +" "+Build.MODEL
                    +" "+Build.VERSION.RELEASE
                    +" "+surumAdi;
            // Reached only when the calls above succeed; the connection report then sends null
            // institution and job numbers and an empty plate.
            cihazKurumNumarasi=null;
            isNumarasi=null;
            plaka="";
        }
        catch (Exception e)
        {
            android.util.Log.i("SIM NO Hatası", e.getMessage());
        }
    }

    /**
     * Asks for the vehicle plate after the server refuses to close the job. Confirming stores the
     * trimmed text in plakaBilgisi and starts BackgroundAracIsKapatmaController again, which sends
     * it as the plate field. Another refusal reopens this dialog, so the user is asked until the
     * server accepts or a warning comes back instead.
     */
    private void plakaBilgisiIste(){

        try{

            final Dialog plakaIstekDialog = new Dialog(AnaActivity.this);
            plakaIstekDialog.setContentView(R.layout.plaka_bilgisi_alma);
            plakaIstekDialog.setTitle(R.string.plaka);

            //Custom Dialog'da bulunan elemanları buluyoruz
            final Button plakaOnayBTN=plakaIstekDialog.findViewById(R.id.plakaOnayBTN);
            final EditText plakaEkBilgiETXT=plakaIstekDialog.findViewById(R.id.plakaEkBilgisiETXT);

            plakaIstekDialog.show();

            plakaOnayBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // Trimming drops spaces around the typed plate; an empty entry is still
                        // sent.
                        plakaBilgisi=plakaEkBilgiETXT.getText().toString().trim();

                        new BackgroundAracIsKapatmaController().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        plakaIstekDialog.dismiss();
                }
            });

        }catch (Exception e){
            Log.i("log_tag", "Plaka istek hatası KOD:" + e.toString());
        }
    }

    /**
     * The Back key's first press, not its auto-repeats, asks whether to leave, and Yes finishes
     * the activity. The method returns true for every key code, so key-down events never reach the
     * default handling, including Back's own finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0){

            AlertDialog.Builder builder =new AlertDialog.Builder(AnaActivity.this);

            builder.setTitle(getString(R.string.uyari));
            builder.setMessage(getString(R.string.sistemCikisiUyarisi))
                    .setPositiveButton(R.string.evet, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.hayir, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            //Oluşturmak için.
            final AlertDialog alert = builder.create();

            alert.show();
        }
        return true;
    }

    /**
     * The Home key gets the same exit confirmation and is consumed. All other keys go to the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        if(keyevent.getKeyCode() == KeyEvent.KEYCODE_HOME)
        {
            AlertDialog.Builder builder =new AlertDialog.Builder(AnaActivity.this);

            builder.setTitle(getString(R.string.uyari));
            builder.setMessage(getString(R.string.sistemCikisiUyarisi))
                    .setPositiveButton(R.string.evet, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.hayir, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            //Oluşturmak için.
            final AlertDialog alert = builder.create();

            alert.show();
            return true;
        }
        return super.dispatchKeyEvent(keyevent);
    }

    /**
     * Asks the server whether the logged-in user belongs to the authority group given as
     * params[0], and shows the settings button only when the reply's yetkiDurumu is true.
     */
    public class BackgroundKullaniciYetkiSorgusuController extends AsyncTask<String, Void, Void>{

        private ProgressDialog Dialog = new ProgressDialog(AnaActivity.this);

        @Override
        protected Void doInBackground(final String... params) {

            final String yetkiGrubu=params[0];

            // doInBackground only starts this thread and returns null without waiting, so
            // onPostExecute dismisses the progress dialog once the thread starts, not when the
            // reply arrives. Results and warnings therefore reach the UI through runOnUiThread
            // from inside the thread.
            new Thread(new Runnable() {

                // Set by the thread when a warning is needed; null means nothing is shown.
                String uyariMesaji=null;

                @Override
                public void run() {
                    try {

                        try{

                            List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

                            nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME,kullaniciBilgisi.getKullaniciAdi()));
                            nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI,kullaniciBilgisi.getSifre()));
                            nameValuePairs.add(new BasicNameValuePair(YETKI_GRUBU,yetkiGrubu));

                            // This local params shadows the task's varargs parameter inside the
                            // runnable.
                            final HttpParams params=new BasicHttpParams();

                            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                            // getHttpsClient returns null when its setup throws; execute below
                            // then throws, and the inner catch turns that into the
                            // connection-problem warning.
                            HttpClient client=getHttpsClient(new DefaultHttpClient(params));

                            HttpConnectionParams.setTcpNoDelay(params,true);

                            HttpPost httPost=new HttpPost(postKullaniciYetkiGrubu);

                            UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs,"UTF-8");

                            httPost.setEntity(urlEncodedFormEntity);

                            HttpResponse response=client.execute(httPost);

                            StatusLine statusLine=response.getStatusLine();

                            int statusCode=statusLine.getStatusCode();

                            // A status other than 200 and a 200 with a null body both give the
                            // data-validation warning.
                            if(statusCode == HttpStatus.SC_OK){

                                JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(AnaActivity.this);

                                String veriJson=jsonIslemiModel.degerOku(response);

                                if(veriJson != null){

                                    JSONObject object=new JSONObject(veriJson);

                                    // getBoolean throws JSONException when yetkiDurumu is missing
                                    // or cannot be read as a boolean, which leads to the
                                    // connection-problem warning.
                                    final Boolean yetkisiVarMi = object.getBoolean("yetkiDurumu");

                                    // The visibility change must run on the UI thread; INVISIBLE
                                    // hides the button but keeps its space in the layout.
                                    AnaActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {

                                            Button cihazAyariBtn=findViewById(R.id.appAyarlariBTN);

                                            if(yetkisiVarMi){

                                                cihazAyariBtn.setVisibility(View.VISIBLE);

                                            }else{

                                                cihazAyariBtn.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    });

                                }else{

                                    uyariMesaji= getString(R.string.Veri_Dogrulama_Uyarisi);
                                }

                            }else{
                                uyariMesaji=getString(R.string.Veri_Dogrulama_Uyarisi);
                            }

                        }catch (Exception e){
                            // Any failure in the request or in parsing becomes the
                            // connection-problem warning.
                            Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                            uyariMesaji=getString(R.string.uyari_baglanti_problemi);
                        }

                        if(uyariMesaji!=null){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    uyariVer(getString(R.string.uyari),uyariMesaji);
                                }
                            });
                        }

                    }catch (Exception e)
                    {
                        // The outer catch covers failures outside the request, such as in
                        // getString or in posting the warning, and shows the connection-problem
                        // warning directly.
                        Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                        AnaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                uyariVer(getString(R.string.uyari),getString(R.string.uyari_baglanti_problemi));
                            }
                        });
                    }

                }
            }).start();

            return null;

        }

        @Override
        protected void onPreExecute(){

            // Shown on the UI thread before doInBackground runs.
            Dialog.setMessage(getString(R.string.loadingCihazIletisimBilgisi));
            Dialog.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }

    /**
     * Uploads the offline card records passed as a JSON string in params[0], with the user's
     * credentials, under the cevrimdisiHareketler field. Local records are deleted only when the
     * reply's cdisiAktarmaIslemi is true, so a refused or failed upload keeps them for the next
     * start-up.
     */
    public class BackgroundCevrimdisiHareketleriAktarmaController extends AsyncTask<String, Void, Void>{

        /**
         * Built with the activity as context when the task object is created in onCreate; shown in
         * onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog Dialog= new ProgressDialog(AnaActivity.this);

        @Override
        protected Void doInBackground(final String... params) {

            final String jsonCdisiVeriler= params[0];

            new Thread(new Runnable() {

                String uyariMesaji=null;
                @Override
                public void run() {

                    try {

                        try{

                            // An empty string means nothing was stored offline: no request is sent
                            // and no warning is shown.
                            if(!jsonCdisiVeriler.isEmpty()){

                                List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

                                nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, kullaniciBilgisi.getKullaniciAdi()));
                                nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, kullaniciBilgisi.getSifre()));

                                nameValuePairs.add(new BasicNameValuePair(CDISI_HAREKETLER,jsonCdisiVeriler));

                                HttpParams params=new BasicHttpParams();

                                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                                HttpClient client=getHttpsClient(new DefaultHttpClient(params));

                                HttpConnectionParams.setTcpNoDelay(params,true);

                                HttpPost httPost=new HttpPost(postCDisiBAktarmaAdresi);

                                UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs,"UTF-8");

                                httPost.setEntity(urlEncodedFormEntity);

                                HttpResponse response=client.execute(httPost);
                                StatusLine statusLine=response.getStatusLine();
                                int statusCode=statusLine.getStatusCode();

                                if(statusCode == HttpStatus.SC_OK){

                                    JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(AnaActivity.this);

                                    String veriJson=jsonIslemiModel.degerOku(response);

                                    JSONObject object;

                                    Boolean cdisiAktarmaIslemi;

                                    // A 200 reply with a null body leaves uyariMesaji null, so no
                                    // message is shown and the records stay stored.
                                    if(veriJson != null){

                                        object=new JSONObject(veriJson);

                                        cdisiAktarmaIslemi=object.getBoolean("cdisiAktarmaIslemi");

                                        if(cdisiAktarmaIslemi){

                                            uyariMesaji=getString(R.string.uyari_cdisi_veriler_aktarildi);

                                            // A fresh helper from the application context clears
                                            // the records on this thread.
                                            SqlLiteHelper sqlLiteHelper1=new SqlLiteHelper(getApplicationContext());

                                            sqlLiteHelper1.cDisiBakiyeCekmeListesiTemizle();

                                        }else{

                                            uyariMesaji= getString(R.string.uyari_cdisi_veriler_aktarilamadi);
                                        }
                                    }
                                }else{

                                    uyariMesaji= getString(R.string.Veri_Dogrulama_Uyarisi);
                                }

                            }

                        }catch (Exception e){
                            Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                            uyariMesaji= getString(R.string.uyari_baglanti_problemi);
                        }

                        if(uyariMesaji!=null){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    uyariVer(getString(R.string.uyari),uyariMesaji);

                                }
                            });
                        }

                    }catch (Exception e)
                    {
                        Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                        AnaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                uyariVer(getString(R.string.uyari),getString(R.string.uyari_baglanti_problemi));

                            }
                        });
                    }

                }
            }).start();

            return null;
        }

        @Override
        protected void onPreExecute(){
            Dialog.setMessage(getString(R.string.loadingBakiyeCekmeIslemi));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }

    /**
     * Asks the server to close the current vehicle job, sending the user name, plakaBilgisi and
     * the password. A true aracIsKapatmaIslemi shows the success warning; false opens the plate
     * dialog instead of a warning, and confirming that dialog runs this task again.
     */
    public class BackgroundAracIsKapatmaController extends AsyncTask<Void, Void, Void>{

        private ProgressDialog Dialog= new ProgressDialog(AnaActivity.this);

        @Override
        protected Void doInBackground(Void... params) {

            new Thread(new Runnable() {

                String uyariMesaji=null;
                // Decides on the UI thread between the plate dialog and the warning; it becomes
                // true only when the server refuses the close.
                Boolean plakaBilgisiIstek=false;

                @Override
                public void run() {
                    try {

                        try{

                            List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

                            nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME,
                                    kullaniciBilgisi.getKullaniciAdi()));

                            nameValuePairs.add(new BasicNameValuePair(PLAKA,
                                    plakaBilgisi));

                            nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI,
                                    kullaniciBilgisi.getSifre()));

                            HttpParams httpParams=new BasicHttpParams();

                            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

                            HttpClient client=getHttpsClient(new DefaultHttpClient(httpParams));

                            HttpConnectionParams.setTcpNoDelay(httpParams,true);

                            HttpPost httPost=new HttpPost(postAracIsKapatmaAdresi);

                            UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs,"UTF-8");

                            httPost.setEntity(urlEncodedFormEntity);

                            HttpResponse response=client.execute(httPost);

                            StatusLine statusLine=response.getStatusLine();

                            int statusCode=statusLine.getStatusCode();

                            if(statusCode == HttpStatus.SC_OK){

                                JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(AnaActivity.this);

                                String veriJson=jsonIslemiModel.degerOku(response);

                                Boolean aracIsKapatmaIslemi =false;

                                // A 200 reply with a null body leaves uyariMesaji null, so nothing
                                // at all is shown.
                                if(veriJson!=null){

                                    JSONObject object=new JSONObject(veriJson);

                                    aracIsKapatmaIslemi = object.getBoolean("aracIsKapatmaIslemi");

                                    if(aracIsKapatmaIslemi){

                                        uyariMesaji= getString(R.string.uyari_arac_isi_kapandi);

                                        plakaBilgisiIstek=false;
                                    }else{

                                        uyariMesaji= getString(R.string.uyari_arac_isi_kapanamadi);

                                        plakaBilgisiIstek=true;
                                    }
                                }

                            }else{
                                uyariMesaji= getString(R.string.Veri_Dogrulama_Uyarisi);
                            }

                        }catch (Exception e){
                            Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                            uyariMesaji=getString(R.string.uyari_baglanti_problemi);
                        }

                        if(uyariMesaji!=null){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The plate dialog replaces the refusal message; the refused
                                    // branch always sets uyariMesaji, so this check is reached.
                                    if(plakaBilgisiIstek){
                                        plakaBilgisiIste();
                                    }else{
                                        uyariVer(getString(R.string.uyari),uyariMesaji);
                                    }
                                }
                            });

                        }

                    }catch (Exception e)
                    {
                        Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                        AnaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                uyariVer(getString(R.string.uyari),getString(R.string.uyari_baglanti_problemi));
                            }
                        });
                    }

                }
            }).start();

            return null;
        }

        @Override
        protected void onPreExecute(){

            Dialog.setMessage(getString(R.string.loadingBakiyeCekmeIslemi));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }

    /**
     * Returns a new DefaultHttpClient that shares the given client's connection manager and
     * parameters, after registering an https scheme on port 443 whose socket factory is an
     * ExSSLSocketFactory built on a TLS SSLContext. Host names are checked with the library's
     * browser-compatible verifier. If any step throws, the exception is dropped and null is
     * returned, so callers fail at execute and report a connection problem.
     */
    public static HttpClient getHttpsClient(HttpClient httpClient){

        DefaultHttpClient httpsClient=null;

        try{

            SSLContext sslContext=SSLContext.getInstance("TLS");

            // Platform default trust managers validate the server certificate
            sslContext.init(null,null,null);

            SSLSocketFactory sslSocketFactory=new ExSSLSocketFactory(sslContext);

            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            ClientConnectionManager clientConnectionManager=httpClient.getConnectionManager();

            SchemeRegistry schemeRegistry=clientConnectionManager.getSchemeRegistry();

            // The scheme goes into the given client's own registry, which the new client reuses
            // through the same connection manager.
            schemeRegistry.register(new Scheme("https",sslSocketFactory,443));

            httpsClient=new DefaultHttpClient(clientConnectionManager,httpClient.getParams());

        }catch (Exception ex){

        }

        return httpsClient;
    }

    /**
     * Downloads the timed transport lists for the logged-in user and replaces the stored copy in
     * SQLite. Credentials are read fresh from the database through oturumuAcikKullaniciBilgisi,
     * not from the activity's kullaniciBilgisi.
     */
    public class BackgroundSaatliUlasimListesiBilgileriControllerTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog Dialog = new ProgressDialog(AnaActivity.this);

        @Override
        protected Void doInBackground(Void... params) {

            new Thread(new Runnable() {

                String uyariMesaji=null;

                @Override
                public void run() {

                    try{

                        List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

                        SqlLiteHelper sqlLiteHelper=new SqlLiteHelper(getApplicationContext());

                        KullaniciBilgisi kullaniciBilgisi=sqlLiteHelper.oturumuAcikKullaniciBilgisi();

                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, kullaniciBilgisi.getKullaniciAdi()));
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, kullaniciBilgisi.getSifre()));

                        HttpParams params=new BasicHttpParams();

                        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                        HttpClient client=getHttpsClient(new DefaultHttpClient(params));

                        HttpConnectionParams.setTcpNoDelay(params,true);

                        HttpPost httPost=new HttpPost(postSULAdresi);

                        UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs,"UTF-8");

                        httPost.setEntity(urlEncodedFormEntity);

                        HttpResponse response=client.execute(httPost);

                        int statuscode=response.getStatusLine().getStatusCode();

                        JSONObject object;

                        JSONArray jsonArray;

                        List<SaatliUlasimListesi> saatliUlasimListesis=new ArrayList<SaatliUlasimListesi>();

                        // Keys of the seven weekday arrays expected in each list entry, Monday to
                        // Sunday; the switch below maps each key to its setter, so adding a day
                        // means changing both.
                        String[] gunler={"pazartesi","sali","carsamba","persembe","cuma",
                                "cumartesi","pazar"};

                        if(statuscode == HttpStatus.SC_OK){

                            // The stored list is cleared as soon as status 200 arrives and before
                            // the body is parsed; if parsing then throws, the catch shows a
                            // warning and nothing is inserted in this run.
                            sqlLiteHelper.sulistesiTemizle();

                            JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(AnaActivity.this);

                            String veriJson=jsonIslemiModel.degerOku(response);

                            // With a null body nothing is parsed, uyariMesaji stays null and the
                            // empty list is inserted below.
                            if(veriJson != null){

                                object=new JSONObject(veriJson);

                                jsonArray=object.getJSONArray("sulBilgileri");

                                // Each entry must have kurum, sul_adi and all seven day arrays;
                                // getString or getJSONArray throws JSONException on a missing key,
                                // which ends the whole download in the catch. Example: an entry
                                // whose pazartesi is ["07:30","08:15"] gets setPtesiSaatler with
                                // those two strings, in that order.
                                for(int i=0;i<jsonArray.length();i++){

                                    SaatliUlasimListesi saatliUlasimListesi=new SaatliUlasimListesi();

                                    JSONObject sulBilgisi=jsonArray.getJSONObject(i);

                                    saatliUlasimListesi.setKurum(sulBilgisi.getString("kurum"));
                                    saatliUlasimListesi.setSaatliUlasimListesiAdi(sulBilgisi.getString("sul_adi"));

                                    JSONArray gununSaatleriJs;

                                    for(int gunS=0;gunS<gunler.length;gunS++){

                                        gununSaatleriJs= sulBilgisi.getJSONArray(gunler[gunS]);

                                        List<String> saatler=new ArrayList<String>();
                                        for(int t=0;t<gununSaatleriJs.length();t++){

                                            String saat=gununSaatleriJs.getString(t);

                                            saatler.add(saat);
                                        }

                                        // A String switch compares by equals, so each key above
                                        // needs a matching case or its hours are dropped silently.
                                        switch(gunler[gunS]){

                                            case "pazartesi":
                                                saatliUlasimListesi.setPtesiSaatler(saatler);
                                                break;
                                            case "sali":
                                                saatliUlasimListesi.setSaliSaatler(saatler);
                                                break;
                                            case "carsamba":
                                                saatliUlasimListesi.setCarsambaSaatler(saatler);
                                                break;
                                            case "persembe":
                                                saatliUlasimListesi.setPersembeSaatler(saatler);
                                                break;
                                            case "cuma":
                                                saatliUlasimListesi.setCumaSaatler(saatler);
                                                break;
                                            case "cumartesi":
                                                saatliUlasimListesi.setCtesiSaatler(saatler);
                                                break;
                                            case "pazar":
                                                saatliUlasimListesi.setPazarSaatler(saatler);
                                                break;
                                        }
                                    }
                                    saatliUlasimListesis.add(saatliUlasimListesi);
                                }
                            }
                        }else{

                            uyariMesaji= getString(R.string.Veri_Dogrulama_Uyarisi);
                        }

                        if(uyariMesaji!=null){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    uyariVer(getString(R.string.uyari),uyariMesaji);
                                }
                            });

                        }else{

                            // Reached only after a 200 reply, the one path that leaves uyariMesaji
                            // null.
                            sqlLiteHelper.insertHareketBilgileri(saatliUlasimListesis);
                        }

                    }catch (Exception e){

                        // Every exception here, parse errors included, shows the Internet warning
                        // rather than the connection-problem warning the other tasks use.
                        Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                        AnaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                uyariVer(getString(R.string.uyari),getString(R.string.Internet_Uyarisi));
                            }
                        });
                    }

                }
            }).start();

            return null;
        }

        @Override
        protected void onPreExecute(){
            Dialog.setMessage(getString(R.string.loadingSUListesi));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(Dialog.isShowing()){
                Dialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }

    /**
     * Reports this device to the server with the user's credentials, plaka, cihazAdi, the
     * institution number, device id, SIM serial and job number. A non-200 status or a null body
     * gives the data-validation warning.
     */
    public class BackgroundCihazBaglantiBildirimiController extends AsyncTask<Void, Void, Void>{

        /**
         * Shown while the report thread is being started and dismissed in onPostExecute right
         * after.
         */
        private ProgressDialog Dialog = new ProgressDialog(AnaActivity.this);

        @Override
        protected Void doInBackground(Void... params) {

            new Thread(new Runnable() {

                String uyariMesaji=null;

                @Override
                public void run() {

                    try {

                        try{

                            List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

                            nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, kullaniciBilgisi.getKullaniciAdi()));
                            nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, kullaniciBilgisi.getSifre()));

                            nameValuePairs.add(new BasicNameValuePair(PLAKA, plaka));
                            nameValuePairs.add(new BasicNameValuePair(CIHAZ_ADI, cihazAdi));
                            nameValuePairs.add(new BasicNameValuePair(CIHAZ_KURUM_NUMARASI, cihazKurumNumarasi));
                            nameValuePairs.add(new BasicNameValuePair(CIHAZ_NUMARASI, cihazNumarasi));
                            nameValuePairs.add(new BasicNameValuePair(ICCID_NUMARASI, iccidNumarasi));
                            nameValuePairs.add(new BasicNameValuePair(IS_NUMARASI, isNumarasi));


                            HttpParams params=new BasicHttpParams();

                            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                            HttpClient client=getHttpsClient(new DefaultHttpClient(params));

                            HttpConnectionParams.setTcpNoDelay(params,true);

                            HttpPost httPost=new HttpPost(postCihazBaglantiBilgisi);

                            UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs,"UTF-8");

                            httPost.setEntity(urlEncodedFormEntity);

                            HttpResponse response=client.execute(httPost);
                            StatusLine statusLine=response.getStatusLine();
                            int statusCode=statusLine.getStatusCode();

                            if(statusCode == HttpStatus.SC_OK){

                                JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(AnaActivity.this);

                                String veriJson=jsonIslemiModel.degerOku(response);

                                JSONObject object;

                                // The body is only parsed as a JSONObject and not read further; a
                                // body that is not a JSON object throws and gives the
                                // connection-problem warning.
                                if(veriJson != null){

                                    object=new JSONObject(veriJson);


                                }else{

                                    uyariMesaji= getString(R.string.Veri_Dogrulama_Uyarisi);
                                }
                            }else{

                                uyariMesaji= getString(R.string.Veri_Dogrulama_Uyarisi);
                            }

                        }catch (Exception e){
                            Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                            uyariMesaji= getString(R.string.uyari_baglanti_problemi);
                        }

                        if(uyariMesaji!=null){

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    uyariVer(getString(R.string.uyari),uyariMesaji);

                                }
                            });
                        }

                    }catch (Exception e)
                    {
                        Log.e("ThreadRunLog", "Hata! Thread çalışırken hata oluştu. Kod:" + e.toString());

                        AnaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                uyariVer(getString(R.string.uyari),getString(R.string.uyari_baglanti_problemi));

                            }
                        });
                    }

                }
            }).start();

            return null;
        }

        @Override
        protected void onPreExecute(){
            Dialog.setMessage(getString(R.string.loadingCihazIletisimBilgisi));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }

}
