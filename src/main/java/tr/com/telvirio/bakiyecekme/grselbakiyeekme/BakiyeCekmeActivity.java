/*
 * Charges passenger cards from a vehicle device: card ids arrive either from NFC tags through
 * foreground dispatch or from a USB serial reader service. Each read is posted to the deduction
 * endpoint together with the stored login, the plate, the current job and the GPS position. On
 * start the activity checks the login, then either posts a pending remote job assignment saved in
 * shared preferences or looks up the job for the plate; a found job fills aracIsBilgisi, updates
 * the screen and sends a device acknowledgement. Every request runs on a plain Thread started from
 * an AsyncTask and reports back through runOnUiThread with dialogs and Turkish speech. A deduction
 * that fails with a non-JSON exception is written to SQLite as an offline record and reported as
 * an offline success. State shared by these paths lives in fields: the credentials, plakaBilgisi,
 * aracIsBilgisi, islemXY and the last card id used to detect repeat reads.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenor.kkcardreader.KKCardReader;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.AracIsBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CevrimDisiKartHareketi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.ExSSLSocketFactory;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.GPSTracker;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.JSONIslemiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.KartBakiyeCekmeGirisiModel;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model.SqlLiteHelper;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Services.UsbService;

/**
 * Receives the speech engine's ready status in onInit because tts is built with this activity as
 * its listener. Card, job and USB callbacks below run on the UI thread, while network work runs on
 * threads started by the four AsyncTask subclasses.
 */
public class BakiyeCekmeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Created in onCreate, switched to Turkish in onInit, spoken by both result dialogs and shut
     * down in onDestroy.
     */
    private TextToSpeech tts;

    private TextView sulBasTXTV;
    private TextView sulBitTXTV;
    private ImageView kurumIMV;
    private TextView plakaTXTV;
    private TextView tarihSaatTXTV;
    /**
     * Shows how many cards have been charged on the current job; set from the job lookup reply and
     * again from each successful deduction reply.
     */
    private TextView cekilenAdetTXTV;
    /**
     * These three are not on the main layout: bakiyeCekmeSonuclari rebinds them to the views of
     * each new result dialog it inflates.
     */
    private TextView bilgi1TXTV;
    private TextView bilgi2TXTV;
    private ImageView iconIMV;

    /**
     * Null on a device without NFC; every use sits inside a try block, so the NFC calls are then
     * caught and only the USB reader delivers cards.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Holds the tag from the latest NFC intent; only its id is read.
     */
    private Tag nfcTag;

    private KKCardReader kkCardReader;

    /**
     * Endpoints for the four POST requests: job lookup by plate, card deduction, remote job
     * assignment, and the device acknowledgement sent after a job is found.
     */
    String postAdresi="https://api.service.example/web/services/kartbakiyeislemleri/aracisbilgisi";
    String postBakiyeCekmeAdresi="https://api.service.example/web/services/kartbakiyeislemleri/bakiyecekmeislemi";
    String postAracIsAtamasiYapma="https://api.service.example/web/services/aracisatamaislemleri/uzaktanaracisatamasi";
    String postCihazIsAldiBilgisi="https://api.service.example/web/services/cihazbaglantiislemleri/cihazisaldibilgisi";
    /**
     * Telephony device id read once in cihazBilgileriAl and sent only with the device
     * acknowledgement; it stays null when that read throws.
     */
    String cihazNumarasi;
    /**
     * Plate sent with every request. onCreate seeds it with the login username, a pending
     * assignment replaces it from preferences, and the plate dialog replaces it with whatever the
     * user typed.
     */
    String plakaBilgisi;
    /**
     * Form field names for the URL-encoded POST bodies; each request pairs them with the matching
     * value.
     */
    String KULLANICI_USERNAME="kullanici";
    String KULLANICI_SIFRESI="sifre";
    String PLAKA="plaka";
    String SUL="sul";
    String IS_NUMARASI="is_numarasi";
    String KART_NUM="kart_num";
    String ISLEM_XY="islemXY";
    String HAREKET_TARIHI="hareket_tarihi";
    String HAREKET_SAATI="hareket_saati";
    String SOFOR="sofor";
    /**
     * Position string "latitude,longitude" taken by getKoordinat just before a card read is
     * handled, then sent with that deduction or stored with its offline record.
     */
    String islemXY=null;
    /**
     * Id of the last card sent for deduction, used to ask before charging the same card twice in a
     * row. The test is a substring check, so with a previous id of 04A1B2C3 a new id A1B2C3 also
     * counts as a repeat.
     */
    String oncekiKartNum;

    //ÇEVRİMDIŞI DEĞİŞKENLERİ
    String CDISI_OTURUM_BILGISI="CDisiOturumBilgisi";
    /**
     * Keys for two preference files: the session file keeps the offline flag, plate and assignment
     * request, and the route file supplies route name, date and time for a remote assignment.
     */
    String CDISI_OTURUM="CDisiOturum";
    String SUL_BILGILERI="SUL_BILGILERI";
    String SUL_ADI="SUL_ADI";
    String TARIH="TARIH";
    String SAAT="SAAT";
    /**
     * Assignment inputs read from the route preferences in aracIsAcmaTalebiniGerceklestir and
     * posted only by the assignment task.
     */
    String hareketTarihBilgisi=null;
    String hareketSaatiBilgisi=null;
    String sulBilgisi=null;
    String CIHAZ_NUMARASI="cihaz_numarasi";
    /**
     * Written under CDISI_OTURUM when the user accepts a new assignment in isAtamasiIste.
     */
    boolean cDisiOturumAcik=false;

    /**
     * Preference key whose true value makes the next onCreate post a remote job assignment instead
     * of a plain lookup.
     */
    String IS_ATAMA_ISTEGI="IS_ATAMA_ISTEGI";
    /**
     * Set by the lookup thread when no job exists and no assignment step is in progress, so the UI
     * shows the plate dialog instead of a plain warning.
     */
    Boolean plakaBilgisiIstek=false;
    /**
     * Two-step state for a missing job: the first empty lookup opens the plate dialog and sets
     * this true, so a second empty lookup offers a new assignment. It is also loaded from
     * preferences at start.
     */
    Boolean isAtamasiIstegi=false;

    /* USB BAŞLANGIÇ */
    private UsbService usbService;
    /**
     * Created in onCreate, before onResume binds the service, so onServiceConnected has a handler
     * to pass on.
     */
    private MyHandler mHandler;
    /**
     * Registered in onResume through setFilters and unregistered in onPause, so USB status toasts
     * appear only while the screen is in front.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A broadcast without an action makes the string switch throw, which the catch
                // below logs; unknown actions show nothing.
                switch (action) {
                    case UsbService.ACTION_USB_PERMISSION_GRANTED: // USB PERMISSION GRANTED
                        Toast.makeText(context, "USB Hazır" , Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_PERMISSION_NOT_GRANTED: // USB PERMISSION NOT GRANTED
                        Toast.makeText(context, "USB İzinsiz" , Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_NO_USB: // NO USB CONNECTED
                        Toast.makeText(context, "USB sürücüsüne bağlanılamadı." , Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_DISCONNECTED: // USB DISCONNECTED
                        Toast.makeText(context, "USB Sürücüsü Çıkarıldı", Toast.LENGTH_SHORT).show();
                        break;
                    case UsbService.ACTION_USB_NOT_SUPPORTED: // USB NOT SUPPORTED
                        Toast.makeText(context, "USB sürücüsü desteknemiyor", Toast.LENGTH_SHORT).show();
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Binding hands mHandler to the service so serial card reads arrive in MyHandler; onResume
     * binds and onPause unbinds on every visit.
     */
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                usbService = ((UsbService.UsbBinder) service).getService();
                usbService.setHandler(mHandler);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onDestroy does not touch a service that is gone.
            usbService = null;
        }
    };
    /* USB SON */

    private KullaniciBilgisi kullaniciBilgisi=new KullaniciBilgisi();
    /**
     * Current job record, filled by the lookup thread from the server reply. The deduction task,
     * the offline record and aracBilgileriniDoldur all read it, so a card read before a lookup
     * succeeds sends whatever the new record holds.
     */
    private AracIsBilgisi aracIsBilgisi =new AracIsBilgisi();

    /**
     * Setup order matters: device id, USB handler, login check, pending-assignment check, views,
     * then the first network task, the NFC adapter and the speech engine. Each early return leaves
     * the activity finishing with no task started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bakiye_cekme);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {

            // On failure this opens the login screen and finishes the activity, but the steps
            // below still run.
            cihazBilgileriAl();

            mHandler = new MyHandler(this);

            KartBakiyeCekmeGirisiModel kartBakiyeCekmeGirisiModel=new KartBakiyeCekmeGirisiModel(this);
            // Without a valid login the user is sent to LoginActivity. Otherwise the stored
            // credentials are used for every request.
            Boolean sistemGirisi=kartBakiyeCekmeGirisiModel.sistemGirisKontrolu();
            if(!sistemGirisi){
                //KULLANICI SİSTEMDE İZİNSİZ
                uyariVer(getString(R.string.uyari),getString(R.string.izinsizGirisUyarisi));
                girisActivityAc();
                return;
            }else{
                // Stored username and password, posted with every request below; a null result is
                // handled next.
                kullaniciBilgisi=kartBakiyeCekmeGirisiModel.guvenlikBilgileri();
            }

            if(kullaniciBilgisi!=null){
                // The login username doubles as the vehicle plate until an assignment or the plate
                // dialog supplies another.
                plakaBilgisi=kullaniciBilgisi.getKullaniciAdi();
            }else{
                //KULLANICI AYARLARI BULUNAMADI
                girisActivityAc();
                return;
            }

            // True only when a saved assignment request was found; the call also clears that
            // request so it runs once.
            Boolean aracIsAcmaSonucu=aracIsAcmaTalebiniGerceklestir();
            // A missing plate, route or time has already sent the user to the main screen.
            if(isFinishing()){
                return;
            }

            // Views are looked up only after the early returns, and before the tasks below whose
            // UI callbacks write to them.
            sulBasTXTV=findViewById(R.id.sulBasTXTV);
            sulBitTXTV=findViewById(R.id.sulBitTXTV);
            kurumIMV=findViewById(R.id.kurumIMV);
            plakaTXTV=findViewById(R.id.plakaTXTV);
            tarihSaatTXTV=findViewById(R.id.tarihSaatTXTV);
            cekilenAdetTXTV=findViewById(R.id.cekilenAdetTXTV);

            // A pending assignment is posted first, and its result dialog then starts the lookup;
            // otherwise the job for the current plate is fetched directly.
            if(aracIsAcmaSonucu){
                //BAŞKA SULLAR İÇİN İŞ AÇILIYOR.
                BackgroundAracIsAtamasiYapmaControllerTask backgroundAracIsAtamasiYapmaControllerTask=new BackgroundAracIsAtamasiYapmaControllerTask();
                // THREAD_POOL_EXECUTOR lets this task run alongside others instead of queuing
                // behind them on AsyncTask's serial default executor.
                backgroundAracIsAtamasiYapmaControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                //AYNI SULLE DEVAM EDİLİYOR. İŞ BİLGİLERİ GETİRİLİYOR
                BackgroundAracIsBilgisiControllerTask backgroundAracIsBilgisiControllerTask=new BackgroundAracIsBilgisiControllerTask();
                backgroundAracIsBilgisiControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            try{
                // Returns null without NFC hardware; the dispatch calls in onResume and onPause
                // then catch the resulting exception.
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            }catch (Exception e){

            }

            // Initialisation finishes asynchronously and reports through onInit, which sets the
            // Turkish voice.
            tts = new TextToSpeech(this, this);

            // Empty, so any non-empty first card id is not treated as a repeat.
            oncekiKartNum="";

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the telephony device id; without the phone-state permission the call throws a
     * SecurityException, and the catch sends the user to the login screen.
     */
    private void cihazBilgileriAl(){
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            cihazNumarasi = tm.getDeviceId();
        }catch (Exception e){
            Log.i("SIM NO Hatası",e.getMessage());
            girisActivityAc();
        }
    }

    /**
     * Shows an information dialog whose OK closes it; the Cancel button is added but disabled.
     */
    private void uyariVer(String baslik, String mesaj){
        try{
            AlertDialog.Builder builder=new AlertDialog.Builder(BakiyeCekmeActivity.this);
            builder.setTitle(baslik);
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
            AlertDialog alert=builder.create();
            alert.show();
            // Dialog buttons exist only after show(), so disabling Cancel has to follow it.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }catch (Exception e){
            Log.i("log_tag","Uyarı oluşturma hatası KOD:"+e.toString());
        }
    }

    /**
     * Asks before charging a card that matches the last one. OK starts a deduction for it, Cancel
     * drops the read, and oncekiKartNum stays unchanged either way.
     */
    private void cokluKartOkumaIzni(final String kartId){
        try{
            AlertDialog.Builder builder=new AlertDialog.Builder(BakiyeCekmeActivity.this);
            builder.setTitle(getString(R.string.cokluKartOkutmaUyarisi));
            builder.setMessage(getString(R.string.tekrarBakiyeCekmeUyarisi)).setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    BackgroundBakiyeCekmeControllerTask backgroundBakiyeCekmeControllerTask=new BackgroundBakiyeCekmeControllerTask();
                    backgroundBakiyeCekmeControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,kartId);
                }
            })
                    .setNegativeButton(R.string.iptal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert=builder.create();
            alert.show();
        }catch (Exception e){
            Log.i("log_tag","Uyarı oluşturma hatası KOD:"+e.toString());
        }
    }

    /**
     * Shows the assignment result; OK starts a fresh job lookup whether the assignment succeeded
     * or failed, so the screen then shows the server's current job.
     */
    private void aracIsAtamaSonucu(String baslik, String mesaj){
        try{
            AlertDialog.Builder builder=new AlertDialog.Builder(BakiyeCekmeActivity.this);
            builder.setTitle(baslik);
            builder.setMessage(mesaj).setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BackgroundAracIsBilgisiControllerTask backgroundAracIsBilgisiControllerTask=new BackgroundAracIsBilgisiControllerTask();
                    backgroundAracIsBilgisiControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    dialog.dismiss();
                }
            })
                    .setNegativeButton(R.string.iptal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog alert=builder.create();
            alert.show();
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }catch (Exception e){
            Log.i("log_tag","Uyarı oluşturma hatası KOD:"+e.toString());
        }
    }

    /**
     * Asks for a plate when the lookup found no job. Confirming stores the trimmed text, even when
     * empty, in plakaBilgisi and repeats the lookup with it.
     */
    private void plakaBilgisiIste(){
        try{
            final Dialog plakaIstekDialog=new Dialog(BakiyeCekmeActivity.this);
            plakaIstekDialog.setContentView(R.layout.plaka_bilgisi_alma);
            plakaIstekDialog.setTitle(R.string.plaka);

            Button plakaOnayBTN=plakaIstekDialog.findViewById(R.id.plakaOnayBTN);
            final EditText plakaEkBilgiETXT=plakaIstekDialog.findViewById(R.id.plakaEkBilgisiETXT);

            plakaIstekDialog.show();

            plakaOnayBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plakaBilgisi=plakaEkBilgiETXT.getText().toString().trim();

                    BackgroundAracIsBilgisiControllerTask backgroundAracIsBilgisiControllerTask=new BackgroundAracIsBilgisiControllerTask();
                    backgroundAracIsBilgisiControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    plakaIstekDialog.dismiss();
                }
            });
        }catch (Exception e){
            Log.i("log_tag","Bakiye iade işlem butonu hatası KOD:"+e.toString());
        }
    }

    /**
     * Opens the offline institution selection screen and finishes this one, so a later start of
     * this screen creates a new instance whose onCreate reads the saved request.
     */
    private void cDisiKurumSecimiActivityAc(){
        try{
            Intent intent=new Intent(this,CevrimDisiKurumSecimiActivity.class);
            startActivity(intent);
            finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Offers a remote assignment for a plate with no job. OK saves the plate and the request flag
     * to the session preferences and leaves for institution selection; the next onCreate of this
     * screen picks up the flag and posts the assignment.
     */
    private void isAtamasiIste(){
        try{
            AlertDialog.Builder builder=new AlertDialog.Builder(BakiyeCekmeActivity.this);
            builder.setTitle("İş Ataması");
            builder.setMessage(plakaBilgisi+" için iş bulunamadı! Yeni iş ataması yapmak ister misiniz?").setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPreferences=getSharedPreferences(CDISI_OTURUM_BILGISI,MODE_PRIVATE);
                    SharedPreferences.Editor düzenle=sharedPreferences.edit();
                    düzenle.putBoolean(CDISI_OTURUM,cDisiOturumAcik);
                    düzenle.putString(PLAKA,plakaBilgisi);
                    düzenle.putBoolean(IS_ATAMA_ISTEGI,true);
                    // apply writes to disk in the background, but the new values are readable from
                    // the preferences in memory at once.
                    düzenle.apply();
                    cDisiKurumSecimiActivityAc();
                }
            })
                    .setNegativeButton(R.string.iptal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert=builder.create();
            alert.show();
        }catch (Exception e){
            Log.i("log_tag","Uyarı oluşturma hatası KOD:"+e.toString());
        }
    }

    /**
     * Returns true when a remote assignment is pending, after loading plate, route, date and time
     * into fields for the assignment task and clearing the stored flag. Returns false, with
     * nothing loaded, when no request is stored.
     */
    private Boolean aracIsAcmaTalebiniGerceklestir(){
        try{
            SharedPreferences sharedPreferences=getSharedPreferences(CDISI_OTURUM_BILGISI,MODE_PRIVATE);
            SharedPreferences sharedPreferencesSB=getSharedPreferences(SUL_BILGILERI,MODE_PRIVATE);
            isAtamasiIstegi =sharedPreferences.getBoolean(IS_ATAMA_ISTEGI,false);
            if(isAtamasiIstegi){
                plakaBilgisi=sharedPreferences.getString(PLAKA,null);
                sulBilgisi=sharedPreferencesSB.getString(SUL_ADI,null);
                hareketTarihBilgisi=sharedPreferencesSB.getString(TARIH,null);
                hareketSaatiBilgisi=sharedPreferencesSB.getString(SAAT,null);
                if(plakaBilgisi.isEmpty()){
                    uyariVer(getString(R.string.uyari),getString(R.string.uyari_plaka_bilgisi_bulunamadi));
                    // anaActivityAc finishes the activity; execution continues and clears the
                    // flag, and onCreate sees the finishing screen and starts no task. The hareket
                    // tarihi value is not checked.
                    anaActivityAc();
                }
                if(sulBilgisi.isEmpty()){
                    uyariVer(getString(R.string.uyari),getString(R.string.uyari_sul_bilgisi_bulunamadi));
                    anaActivityAc();
                }
                if(hareketSaatiBilgisi.isEmpty()){
                    uyariVer(getString(R.string.uyari),getString(R.string.uyari_hareket_saati_bilgisi_bulunamadi));
                    anaActivityAc();
                }
                // Clearing the flag makes the next start a plain lookup even if this assignment
                // then fails.
                isAtamasiIstegi=false;
                SharedPreferences.Editor düzenle=sharedPreferences.edit();
                düzenle.putBoolean(IS_ATAMA_ISTEGI,isAtamasiIstegi);
                düzenle.apply();
                //BASKA SULLE İŞ AÇILIYOR
                return true;
            }
            //AYNI SULDE İŞLEM DEVAM EDİYOR.
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills and shows the result dialog for an online deduction from the reply's bakiyeIslemi
     * part. Success shows the remaining and charged amounts in green with a farewell phrase. A
     * low-balance refusal shows the balance and the server's warning in red. Any other refusal
     * shows the dialog as inflated. The dialog closes itself after two seconds.
     */
    private void bakiyeCekmeSonuclari(String baslik, String mesaj, JSONObject bakiyeSonuclari){
        try{
            final Dialog bakiyeSonucDialog=new Dialog(BakiyeCekmeActivity.this);
            // Window features must be requested before setContentView, so this call comes first.
            bakiyeSonucDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.bakiye_sonuclari, null);
            bakiyeSonucDialog.setContentView(dialoglayout);

            bilgi1TXTV=bakiyeSonucDialog.findViewById(R.id.bilgi1TXTV);
            bilgi2TXTV=bakiyeSonucDialog.findViewById(R.id.bilgi2TXTV);
            iconIMV=bakiyeSonucDialog.findViewById(R.id.durumIconIMV);
            LinearLayout linearLayout=bakiyeSonucDialog.findViewById(R.id.bakiyeCekmeSonucLNL);

            String uyari;
            JSONObject bakiyeCekmeObject=bakiyeSonuclari.getJSONObject("bakiyeIslemi");
            Boolean cekmeIslemi=bakiyeCekmeObject.getBoolean("cekmeIslemi");
            if(cekmeIslemi){
                String kalanbakiye=bakiyeCekmeObject.getString("kalanBakiye");
                String cekilenTutar=bakiyeCekmeObject.getString("cekilenTutar");

                // At most two decimals and none when whole: 12.5 stays 12.5, 3.456 becomes 3.46
                // and 10.00 becomes 10.
                DecimalFormat df = new DecimalFormat("#.##");
                double kalanBakiyeDec = Double.valueOf(kalanbakiye);
                double cekilenBakiyeDec = Double.valueOf(cekilenTutar);

                bilgi1TXTV.setText(getString(R.string.kalanBakiye)+" "+df.format(kalanBakiyeDec)+getString(R.string.tl));
                bilgi2TXTV.setText(getString(R.string.cekilenTutar)+" "+df.format(cekilenBakiyeDec)+getString(R.string.tl));
                // Updates the count on the main screen, not in the dialog.
                cekilenAdetTXTV.setText(bakiyeCekmeObject.getString("cekilenKartSayisi"));

                iconIMV.setImageResource(R.drawable.onay);
                linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorGreen));

                // The four-argument speak overload exists from API 21, and older devices use the
                // three-argument one. QUEUE_FLUSH cuts off any phrase still playing from an
                // earlier card.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    tts.speak(getString(R.string.iyi_yolculuklar),TextToSpeech.QUEUE_FLUSH,null,null);
                }else{
                    tts.speak(getString(R.string.iyi_yolculuklar),TextToSpeech.QUEUE_FLUSH,null);
                }
            }else{
                // Read before the balance check, so a refusal without an uyari key throws
                // JSONException, and the catch only logs it without showing a dialog.
                uyari=bakiyeCekmeObject.getString("uyari");
                if(!bakiyeCekmeObject.getBoolean("bakiye_durumu")){
                    String uyariBakiye=bakiyeCekmeObject.getString("uyari_bakiye");

                    DecimalFormat df = new DecimalFormat("#.##");
                    double uyariBakiyeDec = Double.valueOf(uyariBakiye);

                    bilgi1TXTV.setText(getString(R.string.kalanBakiye)+" "+df.format(uyariBakiyeDec)+getString(R.string.tl));
                    bilgi1TXTV.setTextColor(ContextCompat.getColor(this,R.color.colorAcikMavi));
                    bilgi2TXTV.setText(uyari);
                    bilgi2TXTV.setTextColor(ContextCompat.getColor(this,R.color.colorRed));

                    iconIMV.setImageResource(R.drawable.onaysiz);
                    linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorRed));

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        tts.speak(getString(R.string.yetersiz_bakiye),TextToSpeech.QUEUE_FLUSH,null,null);
                    }else{
                        tts.speak(getString(R.string.yetersiz_bakiye),TextToSpeech.QUEUE_FLUSH,null);
                    }
                }
            }

            bakiyeSonucDialog.show();

            // Each shown dialog gets its own Timer thread; cancelling the timer after the dismiss
            // lets that thread end.
            final Timer t=new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    bakiyeSonucDialog.dismiss(); // when the task active then close the dialog
                    t.cancel();
                }
            }, 2000); // after 2 second (or 2000 miliseconds), the task will be active.

        }catch (Exception e){
            Log.i("log_tag","Bakiye sonuç oluşturma hatası KOD:"+e.toString());
        }
    }

    /**
     * Result dialog for a deduction stored offline. Only the icon, the background colour and the
     * spoken phrase depend on cekmeIslemi, and the dialog stays up three seconds.
     */
    private void cDisiBakiyeCekmeSonuclari(Boolean cekmeIslemi){
        try{
            final Dialog bakiyeSonucDialog=new Dialog(BakiyeCekmeActivity.this);
            bakiyeSonucDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.bakiye_sonuclari, null);
            bakiyeSonucDialog.setContentView(dialoglayout);

            ImageView iconIMV=bakiyeSonucDialog.findViewById(R.id.durumIconIMV);
            LinearLayout linearLayout=bakiyeSonucDialog.findViewById(R.id.bakiyeCekmeSonucLNL);

            if(cekmeIslemi){
                iconIMV.setImageResource(R.drawable.onay);
                linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorGreen));

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    tts.speak(getString(R.string.iyi_yolculuklar),TextToSpeech.QUEUE_FLUSH,null,null);
                }else{
                    tts.speak(getString(R.string.iyi_yolculuklar),TextToSpeech.QUEUE_FLUSH,null);
                }
            }else{
                iconIMV.setImageResource(R.drawable.onaysiz);
                linearLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorRed));

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    tts.speak(getString(R.string.uyari_cdisi_hareket_yazilamadi),TextToSpeech.QUEUE_FLUSH,null,null);
                }else{
                    tts.speak(getString(R.string.uyari_cdisi_hareket_yazilamadi),TextToSpeech.QUEUE_FLUSH,null);
                }
            }

            bakiyeSonucDialog.show();

            final Timer t=new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    bakiyeSonucDialog.dismiss(); // when the task active then close the dialog
                    t.cancel();
                }
            }, 3000); // after 3 second (or 3000 miliseconds), the task will be active.

        }catch (Exception e){
            Log.i("log_tag","Bakiye sonuç oluşturma hatası KOD:"+e.toString());
        }
    }

    /**
     * Receives messages from UsbService. It is created on the main thread in onCreate, so messages
     * are handled on the UI thread, and runOnUiThread below runs its Runnable at once, inside the
     * try.
     */
    private class MyHandler extends Handler{
        /**
         * Weak reference used only as the toast context; get() returns null once the activity has
         * been collected.
         */
        private final WeakReference<BakiyeCekmeActivity> mActivity;

        public MyHandler(BakiyeCekmeActivity activity){
            mActivity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case UsbService.MESSAGE_FROM_SERIAL_PORT: // card number read from the serial port
                        final String data = (String) msg.obj;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                islemXY=getKoordinat();
                                // The serial line carries the card number in decimal, and it is
                                // turned into upper-case hex to match NFC ids. For 16909060 the
                                // hex is 1020304, seven digits, which is padded to 01020304. Only
                                // a seven-digit result is padded, so 255 stays FF; non-numeric
                                // text throws NumberFormatException, which the catch below logs.
                                String okunanKN = Long.toHexString(Long.parseLong(data.trim())).toUpperCase();
                                if (okunanKN.length() == 7) {
                                    okunanKN = "0" + okunanKN;
                                }
                                // Same repeat rule as onNewIntent: a new id is charged and
                                // remembered, while a repeat needs confirmation first.
                                if (!oncekiKartNum.contains(okunanKN)) {
                                    BackgroundBakiyeCekmeControllerTask backgroundBakiyeCekmeControllerTask = new BackgroundBakiyeCekmeControllerTask();
                                    backgroundBakiyeCekmeControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, okunanKN);
                                    oncekiKartNum = okunanKN;
                                } else {
                                    cokluKartOkumaIzni(okunanKN);
                                }
                            }
                        });
                        break;
                    // Modem line changes are only shown as toasts.
                    case UsbService.CTS_CHANGE:
                        Toast.makeText(mActivity.get(), "CTS_CHANGE",Toast.LENGTH_LONG).show();
                        break;
                    case UsbService.DSR_CHANGE:
                        Toast.makeText(mActivity.get(), "DSR_CHANGE",Toast.LENGTH_LONG).show();
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the login screen and finishes this activity so Back does not return here.
     */
    private void girisActivityAc(){
        try{
            Intent intent=new Intent(this,LoginActivity.class);
            startActivity(intent);
            finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same for the main screen; used when the assignment inputs are missing.
     */
    private void anaActivityAc(){
        try{
            Intent intent=new Intent(this,AnaActivity.class);
            startActivity(intent);
            finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the job into the header views. The route string is split on '-': "Start-End" fills
     * the two labels and a third part is ignored. A string without '-' throws at index 1, which
     * leaves the institution, plate and time lines unset.
     */
    private void aracBilgileriniDoldur(){
        try{
            String sulBilgileri[]=aracIsBilgisi.getSul().split("-");

            sulBasTXTV.setText(sulBilgileri[0]);
            sulBitTXTV.setText(sulBilgileri[1]);

            String kurum=aracIsBilgisi.getKurum();
            // Three institution names select a logo; any other name leaves the image as it was.
            switch (kurum){
                case "Sabancı Üniversitesi":
                    kurumIMV.setImageResource(R.drawable.sabanciuniv);
                    break;
                case "Işık Üniversitesi":
                    kurumIMV.setImageResource(R.drawable.isikuni);
                    break;
                case "Özyeğin Üniversitesi":
                    kurumIMV.setImageResource(R.drawable.ozyeginuni);
                    break;
            }
            plakaTXTV.setText(aracIsBilgisi.getPlaka());
            tarihSaatTXTV.setText(aracIsBilgisi.getHareketTarihi()+" "+aracIsBilgisi.getHareketSaati());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new GPSTracker on each call and returns "lat,lon"; when tracking is off or the
     * tracker throws, the result stays 0.0,0.0.
     */
    private String getKoordinat(){
        String s="0.0,0.0";
        try{
            GPSTracker gpsTracker=new GPSTracker(this);
            if(gpsTracker.getIsGPSTrackingEnabled()){
                s=String.valueOf(gpsTracker.getLatitude())+","+String.valueOf(gpsTracker.getLongitude());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Foreground dispatch delivers tag intents to this running instance. The tag UID becomes the
     * card id in hex, and NDEF text, if present, is parsed after the deduction has been queued.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try{
            if(intent.hasExtra(NfcAdapter.EXTRA_TAG)){
                Parcelable[] parcelables= intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                // A tag with UID bytes 04 A1 gives 04A1, the same form the USB path produces.
                String kartId=ByteArrayToHexString(nfcTag.getId());

                islemXY=getKoordinat();

                if(!oncekiKartNum.contains(kartId)){
                    BackgroundBakiyeCekmeControllerTask backgroundBakiyeCekmeControllerTask=new BackgroundBakiyeCekmeControllerTask();
                    backgroundBakiyeCekmeControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,kartId);
                    oncekiKartNum=kartId;
                }else{
                    cokluKartOkumaIzni(kartId);
                }

                if(parcelables!=null && parcelables.length>0){
                    readTextFromMessage((NdefMessage)parcelables[0]);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks only at the first record of the first NDEF message.
     */
    private void readTextFromMessage(NdefMessage ndefMessage) {
        try{
            NdefRecord[] ndefRecords=ndefMessage.getRecords();
            if(ndefRecords!=null && ndefRecords.length>0){
                NdefRecord ndefRecord=ndefRecords[0];
                getTextFromNdefRecord(ndefRecord);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Decodes an NDEF text record: the status byte gives the encoding in bit 7 and the language
     * code length in its low bits, and the text follows the language code. Returns null if the
     * encoding is not supported.
     */
    public String getTextFromNdefRecord(NdefRecord ndefRecord) {
        String tagContent = null;
        try {
            byte[] payload = ndefRecord.getPayload();
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            // low six bits of the status byte hold the language code length
            int languageSize = payload[0] & 0x3F;
            // With status byte 0x02 the encoding is UTF-8 and the language code is two bytes long,
            // so the text is decoded from index 3 to the end.
            tagContent = new String(payload, languageSize + 1,
                    payload.length - languageSize - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
            Log.e("getTextFromNdefRecord", e.getMessage(), e);
        }
        return tagContent;
    }

    /**
     * Each visit enables NFC dispatch, registers the USB receiver and starts or binds the serial
     * service; onPause undoes these in the same order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        enableForegroundDispatchSystem();
        try{
            setFilters();
            startService(UsbService.class, usbConnection, null);
        }catch (Exception e){

        }
    }

    /**
     * Dispatch, receiver and binding are released whenever the screen leaves the front, matching
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        disableForegroundDispatchSystem();
        try{
            unregisterReceiver(mUsbReceiver);
            unbindService(usbConnection);
        }catch (Exception e){

        }
    }

    /**
     * Stops any phrase and releases the speech engine before the activity goes away.
     */
    @Override
    public void onDestroy() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            // The running service must not keep this destroyed activity through its handler.
            if (usbService != null) {
                usbService.setHandler(null);
            }
            super.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the service only when UsbService reports that it is not yet running, then binds in
     * every case, and the binding leads to onServiceConnected. Extras would be copied with
     * getString, so non-string values arrive as null; onResume passes none.
     */
    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        try{
            if (!UsbService.SERVICE_CONNECTED) {
                Intent startService = new Intent(this, service);
                if (extras != null && !extras.isEmpty()) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        String extra = extras.getString(key);
                        startService.putExtra(key, extra);
                    }
                }
                startService(startService);
            }
            Intent bindingIntent = new Intent(this, service);
            bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Subscribes the USB receiver to the five status actions that it turns into toasts.
     */
    private void setFilters() {
        try{
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED);
            filter.addAction(UsbService.ACTION_NO_USB);
            filter.addAction(UsbService.ACTION_USB_DISCONNECTED);
            filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED);
            filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED);
            registerReceiver(mUsbReceiver, filter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The pending intent targets this activity with SINGLE_TOP, so a tag scanned while the screen
     * is in front arrives in onNewIntent of this instance rather than in a new activity.
     */
    private void enableForegroundDispatchSystem() {
        try{
            Intent intent=new Intent(this,BakiyeCekmeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent= PendingIntent.getActivity(this,0,intent,0);
            IntentFilter[] intentFilters=new IntentFilter[]{};
            try{
                nfcAdapter.enableForegroundDispatch(this,pendingIntent,intentFilters,null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void disableForegroundDispatchSystem() {
        try{
            nfcAdapter.disableForegroundDispatch(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns each byte into two upper-case hex digits, high half first: {0x04, 0xA1} gives 04A1,
     * and an empty array gives an empty string.
     */
    private String ByteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";
        try{
            for(j = 0 ; j < inarray.length ; ++j)
            {
                in = inarray[j] & 0xff;
                // The mask above keeps negative bytes correct: byte 0xA1 is -95 in Java, becomes
                // 161, and yields A and then 1.
                i = (in >> 4) & 0x0f;
                out += hex[i];
                i = in & 0x0f;
                out += hex[i];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Registers an https scheme on port 443 with ExSSLSocketFactory over a TLS context and
     * browser-compatible host name checks on the given client's connection manager. It returns a
     * new client sharing that manager and its params. On any failure it returns null, so the
     * caller's execute call then throws.
     */
    public static HttpClient getHttpsClient(HttpClient client){
        try {
            SSLContext sslContext=SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sslContext.init(null,null,null);

            SSLSocketFactory sslSocketFactory=new ExSSLSocketFactory(sslContext);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            ClientConnectionManager clientConnectionManager=client.getConnectionManager();
            SchemeRegistry schemeRegistry=clientConnectionManager.getSchemeRegistry();
            schemeRegistry.register(new Scheme("https",sslSocketFactory,443));

            return new DefaultHttpClient(clientConnectionManager,client.getParams());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Selects Turkish for all phrases; if the voice data is missing or not supported, it only logs
     * and leaves the engine as it is.
     */
    @Override
    public void onInit(int status) {
        try{
            if (status == TextToSpeech.SUCCESS) {
                Locale locale = new Locale("tr","TR");

                int result = tts.setLanguage(locale);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "Dil Desteği Yok " + Locale.getDefault());
                }

            } else {
                Log.e("TTS", "Initilization Failed!");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Looks up the current job for plakaBilgisi. A found job fills aracIsBilgisi, sets the card
     * count and starts the device acknowledgement. No job leads to the plate dialog, the
     * assignment offer or a warning, depending on the two flags. A non-200 status or an exception
     * shows a warning.
     */
    public class BackgroundAracIsBilgisiControllerTask extends AsyncTask<Void,Void,Void> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute; doInBackground returns as soon as
         * its thread starts, so the dialog does not stay up for the whole request.
         */
        private ProgressDialog Dialog=new ProgressDialog(BakiyeCekmeActivity.this);

        @Override
        protected Void doInBackground(Void... params) {
            // The request runs on its own thread, so results reach the UI only through the
            // runOnUiThread calls below.
            new Thread(new Runnable() {
                String uyariMesaji=null;
                @Override
                public void run() {
                    try{
                        List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, BakiyeCekmeActivity.this.kullaniciBilgisi.getKullaniciAdi()));
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, BakiyeCekmeActivity.this.kullaniciBilgisi.getSifre()));
                        nameValuePairs.add(new BasicNameValuePair(PLAKA, BakiyeCekmeActivity.this.plakaBilgisi));

                        HttpParams httpParameters=new BasicHttpParams();
                        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                        HttpClient httpClient = new DefaultHttpClient(httpParameters);
                        // The https scheme is added here; a null return surfaces as an exception
                        // at execute, which is caught below as an internet warning.
                        httpClient=getHttpsClient(httpClient);
                        HttpConnectionParams.setTcpNoDelay(httpParameters,true);

                        HttpPost httpPost=new HttpPost(postAdresi);
                        UrlEncodedFormEntity entity=new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                        httpPost.setEntity(entity);

                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        StatusLine statusLine=httpResponse.getStatusLine();
                        int statusCode=statusLine.getStatusCode();
                        if(statusCode==HttpStatus.SC_OK){
                            JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(BakiyeCekmeActivity.this);
                            String veriJson=jsonIslemiModel.degerOku(httpResponse);
                            // A null body leaves uyariMesaji null, so the code falls through to
                            // aracBilgileriniDoldur with the job record unchanged.
                            if(veriJson!=null){
                                JSONObject veriObject=new JSONObject(veriJson);
                                final JSONObject aracIsBilgisiObject=veriObject.getJSONObject("aracIsBilgisi");
                                Boolean aracIsiVarMi=aracIsBilgisiObject.getBoolean("aracIsiVarMi");

                                // Fields are written on this thread and read later on the UI
                                // thread, by aracBilgileriniDoldur and by the deduction task.
                                if(aracIsiVarMi){
                                    aracIsBilgisi.setId(aracIsBilgisiObject.getString("id"));
                                    aracIsBilgisi.setPlaka(aracIsBilgisiObject.getString("plaka"));
                                    aracIsBilgisi.setSul(aracIsBilgisiObject.getString("saatli_ulasim_listesi"));
                                    aracIsBilgisi.setKurum(aracIsBilgisiObject.getString("kurum"));
                                    aracIsBilgisi.setHareketTarihi(aracIsBilgisiObject.getString("hareket_tarihi"));
                                    aracIsBilgisi.setHareketSaati(aracIsBilgisiObject.getString("hareket_saati"));
                                    aracIsBilgisi.setSofor(aracIsBilgisiObject.getString("sofor"));
                                    aracIsBilgisi.setSoforAdSoyad(aracIsBilgisiObject.getString("sofor_ad_soyad"));
                                    final String cKartSayisi=aracIsBilgisiObject.getString("cekilenKartSayisi");
                                    // The count and the acknowledgement go to the UI thread
                                    // together; the acknowledgement is sent only for a found job.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cekilenAdetTXTV.setText(cKartSayisi);

                                            BackgroundCihazIsAldiBilgisiController backgroundCihazIsAldiBilgisiController=new BackgroundCihazIsAldiBilgisiController();
                                            backgroundCihazIsAldiBilgisiController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                                }else{
                                    uyariMesaji=getString(R.string.arac_isi_yok_uyarisi);
                                    // The first empty answer asks for a plate; once the plate
                                    // dialog has set isAtamasiIstegi, the next empty answer offers
                                    // an assignment instead.
                                    if(!isAtamasiIstegi){
                                        plakaBilgisiIstek=true;
                                    }else{
                                        plakaBilgisiIstek=false;
                                    }
                                }
                            }
                        }else{
                            uyariMesaji=getString(R.string.Veri_Dogrulama_Uyarisi);
                        }

                        if(uyariMesaji!=null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Exactly one follow-up runs: the plate dialog, the assignment
                                    // offer or a plain warning.
                                    if(plakaBilgisiIstek){
                                        plakaBilgisiIste();
                                        // Set after the dialog opens, so if the repeated lookup
                                        // with the typed plate also finds no job, it offers an
                                        // assignment.
                                        isAtamasiIstegi=true;
                                    }else{
                                        if(isAtamasiIstegi){
                                            isAtamasiIste();
                                        }else{
                                            uyariVer(getString(R.string.uyari),uyariMesaji);
                                        }
                                    }
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aracBilgileriniDoldur();
                                }
                            });
                        }
                    }catch (Exception e){
                        // Network, JSON and client errors all end here and show the internet
                        // warning.
                        Log.e("ThreadRunLog","Hata! Thread çalışırken hata oluştu. Kod:"+e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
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
        protected void onPreExecute() {
            try{
                Dialog.setMessage(getString(R.string.loadingAracIsBilgisi));
                Dialog.show();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                Dialog.dismiss();
            }catch (Exception ex){
                ex.printStackTrace();
            }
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
     * Posts a remote job assignment using the plate and route data loaded from preferences. A 200
     * reply with a body shows a success or failure message whose OK starts a job lookup. A non-200
     * status shows a warning instead, and an exception shows the internet warning.
     */
    public class BackgroundAracIsAtamasiYapmaControllerTask extends AsyncTask<Void,Void,Void> {
        private ProgressDialog Dialog=new ProgressDialog(BakiyeCekmeActivity.this);

        @Override
        protected Void doInBackground(Void... params) {
            new Thread(new Runnable() {
                String uyariMesaji = null;
                String islemSonucu=null;
                Boolean islemDevami=true;

                @Override
                public void run() {
                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, BakiyeCekmeActivity.this.kullaniciBilgisi.getKullaniciAdi()));
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, BakiyeCekmeActivity.this.kullaniciBilgisi.getSifre()));
                        nameValuePairs.add(new BasicNameValuePair(PLAKA, BakiyeCekmeActivity.this.plakaBilgisi));
                        nameValuePairs.add(new BasicNameValuePair(SUL, BakiyeCekmeActivity.this.sulBilgisi));
                        nameValuePairs.add(new BasicNameValuePair(HAREKET_TARIHI, BakiyeCekmeActivity.this.hareketTarihBilgisi));
                        nameValuePairs.add(new BasicNameValuePair(HAREKET_SAATI, BakiyeCekmeActivity.this.hareketSaatiBilgisi));

                        HttpParams httpParameters = new BasicHttpParams();
                        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                        HttpClient httpClient = new DefaultHttpClient(httpParameters);
                        httpClient = getHttpsClient(httpClient);
                        HttpConnectionParams.setTcpNoDelay(httpParameters, true);

                        HttpPost httpPost = new HttpPost(postAracIsAtamasiYapma);
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                        httpPost.setEntity(entity);

                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        StatusLine statusLine = httpResponse.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        if (statusCode == HttpStatus.SC_OK) {
                            JSONIslemiModel jsonIslemiModel = new JSONIslemiModel(BakiyeCekmeActivity.this);
                            String veriJson = jsonIslemiModel.degerOku(httpResponse);
                            // With a null body islemSonucu stays null, so the result dialog opens
                            // without a message and its OK still starts the lookup.
                            if (veriJson != null) {

                                JSONObject veriObject = new JSONObject(veriJson);
                                Boolean aracIsAtamaIslemi=veriObject.getBoolean("aracIsAtamaIslemi");
                                if(aracIsAtamaIslemi){
                                    islemSonucu=getString(R.string.arac_is_atamasi_basarili);
                                    islemDevami=false;
                                }else{
                                    islemSonucu=getString(R.string.arac_is_atamasi_basarisiz);
                                    islemDevami=true;
                                }
                            }
                        } else {
                            uyariMesaji = getString(R.string.Veri_Dogrulama_Uyarisi);
                        }

                        if (uyariMesaji != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uyariVer(getString(R.string.uyari), uyariMesaji);
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aracIsAtamaSonucu(getString(R.string.bilgi),islemSonucu);
                                }
                            });
                        }
                    }catch (Exception e){
                        Log.e("ThreadRunLog","Hata! Thread çalışırken hata oluştu. Kod:"+e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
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
        protected void onPreExecute() {
            try{
                Dialog.setMessage(getString(R.string.loadingAracIsAtamasiYapma));
                Dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                Dialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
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
     * Charges one card whose id is params[0], sending the credentials, plate, job fields and
     * islemXY. Each server outcome leads to a result dialog or a warning; other failures are
     * handled by the two catch blocks at the end.
     */
    public class BackgroundBakiyeCekmeControllerTask extends AsyncTask<String,Void,Void> {
        private ProgressDialog Dialog=new ProgressDialog(BakiyeCekmeActivity.this);

        @Override
        protected Void doInBackground(final String... params) {
            // Read before the thread starts; the final copy serves both the request and the
            // offline record.
            final String kartId=params[0];
            new Thread(new Runnable() {
                String uyariMesaji=null;
                // Created with each Runnable, so every card read gets its own offline record.
                final CevrimDisiKartHareketi cevrimDisiKartHareketi=new CevrimDisiKartHareketi();
                @Override
                public void run() {
                    try {

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, BakiyeCekmeActivity.this.kullaniciBilgisi.getKullaniciAdi()));
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, BakiyeCekmeActivity.this.kullaniciBilgisi.getSifre()));
                        nameValuePairs.add(new BasicNameValuePair(PLAKA, BakiyeCekmeActivity.this.plakaBilgisi));
                        // Job id, route, date, time and driver come from aracIsBilgisi, so they
                        // reflect the last successful lookup.
                        nameValuePairs.add(new BasicNameValuePair(IS_NUMARASI, BakiyeCekmeActivity.this.aracIsBilgisi.getId()));
                        nameValuePairs.add(new BasicNameValuePair(KART_NUM, kartId));
                        nameValuePairs.add(new BasicNameValuePair(SUL, BakiyeCekmeActivity.this.aracIsBilgisi.getSul()));
                        nameValuePairs.add(new BasicNameValuePair(ISLEM_XY,islemXY));
                        nameValuePairs.add(new BasicNameValuePair(HAREKET_TARIHI, BakiyeCekmeActivity.this.aracIsBilgisi.getHareketTarihi()));
                        nameValuePairs.add(new BasicNameValuePair(HAREKET_SAATI, BakiyeCekmeActivity.this.aracIsBilgisi.getHareketSaati()));
                        nameValuePairs.add(new BasicNameValuePair(SOFOR, BakiyeCekmeActivity.this.aracIsBilgisi.getSofor()));

                        HttpParams httpParameters = new BasicHttpParams();
                        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                        HttpClient httpClient = new DefaultHttpClient(httpParameters);
                        httpClient = getHttpsClient(httpClient);
                        HttpConnectionParams.setTcpNoDelay(httpParameters, true);

                        HttpPost httpPost = new HttpPost(postBakiyeCekmeAdresi);
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                        httpPost.setEntity(entity);

                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        StatusLine statusLine = httpResponse.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        if (statusCode == HttpStatus.SC_OK) {
                            JSONIslemiModel jsonIslemiModel = new JSONIslemiModel(BakiyeCekmeActivity.this);
                            String veriJson = jsonIslemiModel.degerOku(httpResponse);
                            if (veriJson != null) {
                                JSONObject veriObject = new JSONObject(veriJson);
                                final JSONObject bakiyeCekmeIslemiObject = veriObject.getJSONObject("bakiyeCekmeIslemi");
                                Boolean uyariVarMi = bakiyeCekmeIslemiObject.getBoolean("uyariVarMi");
                                // With a warning the reply is checked for bakiyeIslemi: a low
                                // balance shows the red result dialog, a sufficient balance shows
                                // nothing here, and a missing bakiyeIslemi falls back to the
                                // reply's uyari text.
                                if(uyariVarMi){
                                    try{
                                        JSONObject bakiyeCekmeObject = bakiyeCekmeIslemiObject.getJSONObject("bakiyeIslemi");
                                        Boolean bakiyeDurumu = bakiyeCekmeObject.getBoolean("bakiye_durumu");
                                        if (!bakiyeDurumu) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bakiyeCekmeSonuclari(null, null, bakiyeCekmeIslemiObject);
                                                }
                                            });
                                        }
                                    }catch (Exception e){
                                        // If uyari is missing too, this throws JSONException,
                                        // which reaches the outer JSONException catch.
                                        uyariMesaji = bakiyeCekmeIslemiObject.getString("uyari");
                                    }
                                }else{
                                    // No warning means the deduction went through; the dialog
                                    // reads the amounts and the new count from the same object.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            bakiyeCekmeSonuclari(null, null, bakiyeCekmeIslemiObject);
                                        }
                                    });
                                }
                            }
                        } else {
                            uyariMesaji = getString(R.string.Veri_Dogrulama_Uyarisi);
                        }

                        // When no warning text was set, the header is refreshed from aracIsBilgisi
                        // after the result dialog has been queued.
                        if (uyariMesaji != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uyariVer(getString(R.string.uyari), uyariMesaji);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aracBilgileriniDoldur();
                                }
                            });
                        }
                    }catch (JSONException e){
                        // The server answered 200 and may have charged the card, so the read is
                        // not stored for offline upload; the driver sees the data warning.
                        Log.e("ThreadRunLog","Hata! Thread çalışırken hata oluştu. Kod:"+e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uyariVer(getString(R.string.uyari), getString(R.string.Veri_Dogrulama_Uyarisi));
                            }
                        });
                    }catch (Exception e){
                        // Any other exception in the try above leads here, including network
                        // errors and a null client from getHttpsClient. In each case the read is
                        // stored in SQLite for offline upload and the driver sees the offline
                        // success dialog.
                        Log.e("ThreadRunLog","Hata! Thread çalışırken hata oluştu Çevrimdışı çekildi. Kod:"+e.toString());
                        try{
                            // Read time in day.month.year hour:minute form, stored with the record
                            // as the moment of charging.
                            SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            cevrimDisiKartHareketi.setKartId(kartId);
                            cevrimDisiKartHareketi.setPlaka(plakaBilgisi);
                            cevrimDisiKartHareketi.setSul(aracIsBilgisi.getSul());
                            cevrimDisiKartHareketi.setHareketTarihi(aracIsBilgisi.getHareketTarihi());
                            cevrimDisiKartHareketi.setHareketSaati(aracIsBilgisi.getHareketSaati());
                            cevrimDisiKartHareketi.setIslemXY(islemXY);
                            cevrimDisiKartHareketi.setCekmeZamani(sdf.format(new Date()));

                            // Stores the read for later upload; if this insert throws, the catch
                            // only logs it and the driver sees no dialog.
                            SqlLiteHelper sqlLiteHelper=new SqlLiteHelper(getApplicationContext());
                            sqlLiteHelper.insertCDisiBakiyeCekme(cevrimDisiKartHareketi);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Called with true here, so the offline dialog reports the
                                    // stored read as charged.
                                    cDisiBakiyeCekmeSonuclari(true);
                                }
                            });
                        }catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }
                }
            }).start();
            return null;
        }

        @Override
        protected void onPreExecute() {
            try{
                Dialog.setMessage(getString(R.string.loadingBakiyeCekmeIslemi));
                Dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                Dialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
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
     * Tells the server that this device took the job, sending the device id and the job id. A
     * non-200 status or a null body shows the data warning, any exception shows the connection
     * warning, and success shows nothing.
     */
    public class BackgroundCihazIsAldiBilgisiController extends AsyncTask<Void,Void,Void> {
        private ProgressDialog Dialog=new ProgressDialog(BakiyeCekmeActivity.this);

        @Override
        protected Void doInBackground(Void... params) {
            new Thread(new Runnable() {
                String uyariMesaji=null;
                @Override
                public void run() {
                    try{
                        List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_USERNAME, BakiyeCekmeActivity.this.kullaniciBilgisi.getKullaniciAdi()));
                        nameValuePairs.add(new BasicNameValuePair(KULLANICI_SIFRESI, BakiyeCekmeActivity.this.kullaniciBilgisi.getSifre()));
                        nameValuePairs.add(new BasicNameValuePair(PLAKA, BakiyeCekmeActivity.this.plakaBilgisi));
                        nameValuePairs.add(new BasicNameValuePair(CIHAZ_NUMARASI, cihazNumarasi));
                        nameValuePairs.add(new BasicNameValuePair(IS_NUMARASI,BakiyeCekmeActivity.this.aracIsBilgisi.getId()));

                        HttpParams httpParameters=new BasicHttpParams();
                        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                        HttpClient httpClient = new DefaultHttpClient(httpParameters);
                        httpClient=getHttpsClient(httpClient);
                        HttpConnectionParams.setTcpNoDelay(httpParameters,true);

                        HttpPost httpPost=new HttpPost(postCihazIsAldiBilgisi);
                        UrlEncodedFormEntity entity=new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                        httpPost.setEntity(entity);

                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        StatusLine statusLine=httpResponse.getStatusLine();
                        int statusCode=statusLine.getStatusCode();
                        if(statusCode==HttpStatus.SC_OK){
                            JSONIslemiModel jsonIslemiModel=new JSONIslemiModel(BakiyeCekmeActivity.this);
                            String veriJson=jsonIslemiModel.degerOku(httpResponse);
                            if(veriJson!=null){
                                // Parsing only checks that the body is JSON; a malformed body
                                // throws into the catch below.
                                JSONObject veriObject=new JSONObject(veriJson);
                            }else{
                                uyariMesaji=getString(R.string.Veri_Dogrulama_Uyarisi);
                            }
                        }else{
                            uyariMesaji=getString(R.string.Veri_Dogrulama_Uyarisi);
                        }
                        if(uyariMesaji!=null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uyariVer(getString(R.string.uyari),uyariMesaji);
                                }
                            });
                        }
                    }catch (Exception e){
                        Log.e("ThreadRunLog","Hata! Thread çalışırken hata oluştu. Kod:"+e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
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
        protected void onPreExecute() {
            try{
                Dialog.setMessage(getString(R.string.loadingCihazIletisimBilgisi));
                Dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                Dialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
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

}
