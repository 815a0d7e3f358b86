/*
 * Holds the login screen's rules: a minimum password length check, a session-open test and a
 * user-details lookup that both read the user record from SqlLiteHelper, and a logout that writes
 * to SharedPreferences. The session test and the details lookup log any exception and fall back to
 * a default instead of throwing. Logout changes only the "Oturum" flag in the named preferences
 * file, so the SQLite record that sistemGirisKontrolu reads is not altered by it.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KullaniciBilgisi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.R;

public class KartBakiyeCekmeGirisiModel {
    Context context;
    int sifreEnazUzunlugu = 6;

    String OTURUM = "Oturum";
    String PLAKA = "Plaka";
    String KULLANICI_USERNAME = "kullanici";
    String KULLANICI_SIFRESI = "sifre";
    boolean oturumAcik = true;
    boolean oturumKapali = false;

    public KartBakiyeCekmeGirisiModel(Context context) {
        setContext(context);
    }

    /**
     * Returns 0 when the password is long enough, otherwise the warning's string resource id; e.g.
     * "abc12" (5 characters) gives R.string.sifreUyarisi and "abc123" gives 0. A null password
     * throws.
     */
    public int sifreKontrolu(String sifre) {
        int durum = 0;
        //Şifre karmaşıklık uzunluğu kontrol ediliyor.
        int sifreUzunlugu = sifre.length();
        if (sifreUzunlugu < sifreEnazUzunlugu) {
            durum = R.string.sifreUyarisi;
        }
        return durum;
    }

    public Boolean sistemGirisKontrolu() {
        // Starts as closed so that a missing record, any other session value or a database error
        // all report no open session.
        Boolean durum = oturumKapali;
        try {
            SqlLiteHelper sqlLiteHelper = new SqlLiteHelper(getContext());
            KullaniciBilgisi kullaniciBilgisi = sqlLiteHelper.oturumuAcikKullaniciBilgisi();
            //Oturum bilgisi 1 ise oturum açık kabul ediliyor.
            if ((kullaniciBilgisi != null) && (kullaniciBilgisi.getOturumBilgisi() == 1))
                durum = oturumAcik;
        } catch (Exception e) {
            Log.i("SQL_OTURUM_01", e.toString());
        }
        return durum;
    }

    public void sistemCikisi(String OTURUM_PREFENCE, int KULLANICI_SHARED_PREF) {
        // The caller chooses the preferences file name and mode; apply() saves in the background
        // without reporting failure.
        SharedPreferences.Editor editor = getContext().getSharedPreferences(OTURUM_PREFENCE, KULLANICI_SHARED_PREF).edit();
        editor.putBoolean(OTURUM, oturumKapali);
        editor.apply();
    }

    public KullaniciBilgisi guvenlikBilgileri() {
        // This empty object is what callers get only when the lookup throws; otherwise the
        // helper's result is returned as it is.
        KullaniciBilgisi kullaniciBilgisi = new KullaniciBilgisi();
        try {

            SqlLiteHelper sqlLiteHelper = new SqlLiteHelper(getContext());
            kullaniciBilgisi = sqlLiteHelper.oturumuAcikKullaniciBilgisi();
        } catch (Exception e) {
            Log.i("SQL_GBILGISI_01", e.toString());
        }
        return kullaniciBilgisi;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
