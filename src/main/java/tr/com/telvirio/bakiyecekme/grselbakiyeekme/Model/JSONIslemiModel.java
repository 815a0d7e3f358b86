/*
 * Reads HTTP response bodies into text and turns JSON text into entity objects, and back again for
 * offline card movements. degerOku gives the body string that the decoders take, and a null from
 * it flows on harmlessly: kartCekimHareketleriJsonDecode then returns an empty list and
 * hareketIadesiJsonDecode returns false. Offline movements are written as a JSON array by Gson and
 * read back field by field with org.json. Missing or mistyped keys surface as JSONException to the
 * caller rather than as partial results.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.CevrimDisiKartHareketi;
import tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity.KartCekimHareketleri;

public class JSONIslemiModel {
    Context context;

    public JSONIslemiModel(Context context) {
        setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

/**********************************************************************************************************************/
/*************************************Bütiün Requestler için ortak kullanılan fonksiyonlar******************************/
/**********************************************************************************************************************/
    public String degerOku(HttpResponse response) {
        // Stays null when the body cannot be opened or read to its end, because that exception is
        // swallowed, so callers must handle a null result.
        String result = null;
        //Response gövdesi satır satır okunarak metin olarak döndürülüyor.
        try {
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            try {
                // An IOException mid-stream is printed and passed on, so a cut-off body gives null
                // rather than the part read so far.
                while ((line = reader.readLine()) != null) {
                    // The newline is appended after every line, so the result always ends with
                    // one, e.g. a body of "{}" comes back as "{}\n".
                    builder.append(line + "\n"); //Yakalamayı veren satırlarımızıda ekliyoruz.
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    // Runs whether or not reading failed, so the stream is released on both paths;
                    // a failure while closing is only printed, so a fully read body is still
                    // returned.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The whole body is written to the log under "log_tag".
            Log.i("log_tag", "Uyarı in http connection result" + builder.toString());
            result = builder.toString();
        } catch (Exception e) {
        }
        return result;
    }
/**********************************************************************************************************************
 **********************************************************************************************************************
 *************************************************kartCekimHareketleri Entity için kullanılacak JSON fonksiyonları******
 **********************************************************************************************************************
/*********************************************************************************************************************/

    public List<KartCekimHareketleri> kartCekimHareketleriJsonDecode(String result) throws JSONException {
        // Three outcomes: a null result gives this empty list, a warning or an absent movement
        // flag gives null, and otherwise a list with one entry per array element.
        List<KartCekimHareketleri> kchList = new ArrayList<>();
        if (result != null) {
            JSONObject veriObject = new JSONObject(result);
            // Checked before anything else, so when a warning is set the movement object is never
            // read and need not be present.
            final Boolean uyariVarMi = veriObject.getBoolean("uyariVarMi");
            if (uyariVarMi) {
                kchList = null;
            } else {
                final JSONObject arackarthareketleriObject = veriObject.getJSONObject("arackarthareketleri");
                Boolean kartCekimHakeketiVarMi = arackarthareketleriObject.getBoolean("kartCekimHakeketiVarMi");
                if (kartCekimHakeketiVarMi) {
                    final JSONArray kartCekimHareketleriJsonArray = arackarthareketleriObject.getJSONArray("kartCekimHareketleri");
                    Log.i("log_tag", "Seçenek SAYISI: " + kartCekimHareketleriJsonArray.length());
                    // Any element missing a required key throws out of the loop, so the caller
                    // gets no list at all, not the entries decoded before it.
                    for (int k = 0; k < kartCekimHareketleriJsonArray.length(); k++) {
                        final JSONObject kartCekimHareketiObject = kartCekimHareketleriJsonArray.getJSONObject(k);
                        KartCekimHareketleri kch = new KartCekimHareketleri();
                        // Numbering follows array order: element 0 becomes row "1", element 4
                        // becomes row "5".
                        kch.setSatirNum(String.valueOf(k + 1));//Satır numarası 1 den başlıyor.
                        kch.setId(kartCekimHareketiObject.getString("id"));
                        kch.setPlaka(kartCekimHareketiObject.getString("plaka"));
                        kch.setSul(kartCekimHareketiObject.getString("sul"));
                        kch.setKartNum(kartCekimHareketiObject.getString("kartNum"));
                        kch.setGuncellemeTarihi(kartCekimHareketiObject.getString("guncellemeTarihi"));
                        // The three amounts are read as doubles, while the other fields are read
                        // as strings.
                        kch.setHesaplananTutar(kartCekimHareketiObject.getDouble("hesaplananTutar"));
                        kch.setIndirimOrani(kartCekimHareketiObject.getDouble("indirimOrani"));
                        kch.setIslemTutari(kartCekimHareketiObject.getDouble("islemTutari"));
                        kchList.add(kch);
                    }
                } else {
                    kchList = null;
                }
            }
        }
        return kchList;
    }
/**********************************************************************************************************************
 **********************************************************************************************************************
 *************************************Hareket İadesi** Kullanılacak JSON fonksiyonları***********************************
 **********************************************************************************************************************
 *********************************************************************************************************************/

    public Boolean hareketIadesiJsonDecode(String result) throws JSONException {
        // Without a body the refund is reported as not done, with no exception.
        Boolean iadeIslemi = false;
        if (result != null) {
            JSONObject veriObject = new JSONObject(result);
            // Once a body is present, both the "kartHareketIadesi" object and its "iadeIslemi" key
            // are required, otherwise a JSONException is thrown.
            JSONObject KartHareketIadesiObject = veriObject.getJSONObject("kartHareketIadesi");
            iadeIslemi = KartHareketIadesiObject.getBoolean("iadeIslemi");
        }
        return iadeIslemi;
    }

/**********************************************************************************************************************
 **********************************************************************************************************************
 ********************************* Çevrim Disi Ödemeler için kullanılacak JSON fonksiyonları********************************
 **********************************************************************************************************************
 *********************************************************************************************************************/

    public String cevrimDisiHareketKaydet(List<CevrimDisiKartHareketi> cevrimDisiKartHareketi) throws JSONException {
        Gson gson = new Gson();
        // The whole list becomes one JSON array string, with one element per movement.
        return gson.toJson(cevrimDisiKartHareketi);
    }

    public List<CevrimDisiKartHareketi> jsonTOCevrimDisiHareketler(String result) throws JSONException {
        // Unlike the decoders above, there is no null check here, and "[]" yields this empty list.
        List<CevrimDisiKartHareketi> cevrimDisiKartHareketiList = new ArrayList<>();
        final JSONArray cdkhJsonArray = new JSONArray(result);
        //Kendi belirlediğimiz nesni List olarak okunuyor...
        for (int k = 0; k < cdkhJsonArray.length(); k++) {
            final JSONObject cdkhObject = cdkhJsonArray.getJSONObject(k);
            CevrimDisiKartHareketi cdkh = new CevrimDisiKartHareketi();
            cdkh.setKartId(cdkhObject.getString("kartId"));
            cdkh.setPlaka(cdkhObject.getString("plaka"));
            cdkh.setCekmeZamani(cdkhObject.getString("cekmeZamani"));
            cdkh.setIslemXY(cdkhObject.getString("islemXY"));
            //hepsine ekleme yapıyoruz
            cevrimDisiKartHareketiList.add(cdkh);
        }
        return cevrimDisiKartHareketiList;
    }

}
