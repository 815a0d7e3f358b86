// Sunucu: a stand-in for the app's web service (https://api.example/web/services/... and
// https://api.service.example/web/services/...), written for this repository's tests and manual runs.
// It loads one plain data file (veri.json) at start; all state lives in memory afterwards and every
// reply is computed from that state and the request. HTTPS on 127.0.0.1 only.
package sunucu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Sunucu {

    private static final String ONEK = "/web/services/";
    private static final String JSON_TIPI = "application/json; charset=utf-8";
    private static final DateTimeFormatter ZAMAN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter CDISI_ZAMAN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final String[] IS_ALANLARI = {"id", "plaka", "saatli_ulasim_listesi", "kurum",
            "hareket_tarihi", "hareket_saati", "sofor", "sofor_ad_soyad", "cekilenKartSayisi"};
    private static final String SAYFA = "<!DOCTYPE html>\n<html lang=\"tr\"><head><meta charset=\"utf-8\">"
            + "<title>Bakiye Çekme Web Uygulaması</title></head>\n"
            + "<body><h1>Bakiye Çekme Web Uygulaması</h1></body></html>\n";

    private final HttpsServer sunucu;
    private final ExecutorService havuz;

    // Durum (veri.json'dan, sonra bellekte)
    private final JsonArray kullanicilar, isler, kartlar, sulListeleri;
    private final JsonObject ucretler;
    private final List<JsonObject> hareketler = new ArrayList<>();      // kart çekim hareketleri
    private final List<Map<String, String>> cihazKayitlari = new ArrayList<>(); // cihaz bildirimleri
    private int sonIsId = 1000, sonHareketId = 0;

    private Sunucu(JsonObject veri, HttpsServer sunucu, ExecutorService havuz) {
        this.sunucu = sunucu;
        this.havuz = havuz;
        kullanicilar = veri.getAsJsonArray("kullanicilar");
        isler = veri.getAsJsonArray("isler");
        kartlar = veri.getAsJsonArray("kartlar");
        sulListeleri = veri.getAsJsonArray("saatliUlasimListeleri");
        ucretler = veri.getAsJsonObject("ucretler");
        for (JsonElement e : isler) {
            try {
                sonIsId = Math.max(sonIsId, Integer.parseInt(str(e.getAsJsonObject(), "id")));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /** HTTPS on 127.0.0.1:443 (or -Dsunucu.port); returns once listening. */
    public static Sunucu baslat() throws Exception {
        String anahtar = System.getProperty("sunucu.anahtar", "target/sunucu.p12");
        char[] sifre = System.getProperty("sunucu.sifre", "sunucu123").toCharArray();
        String veriYolu = System.getProperty("sunucu.veri", "stubs/sunucu/veri.json");
        int port = Integer.parseInt(System.getProperty("sunucu.port", "443"));

        String metin = new String(Files.readAllBytes(Paths.get(veriYolu)), StandardCharsets.UTF_8);
        JsonObject veri = JsonParser.parseString(metin).getAsJsonObject();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(anahtar))) {
            ks.load(in, sifre);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, sifre);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer hs = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 32);
        hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService havuz = Executors.newCachedThreadPool();
        final Sunucu s = new Sunucu(veri, hs, havuz);
        hs.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                s.karsila(x);
            }
        });
        hs.setExecutor(havuz);
        hs.start();
        return s;
    }

    /** Stops at once; the port is freed. */
    public void durdur() {
        sunucu.stop(0);
        havuz.shutdownNow();
    }

    /** Current balance of the card, or null for an unknown card. */
    public synchronized Double kartBakiyesi(String kartNum) {
        JsonObject k = kart(kartNum);
        return k == null ? null : k.get("bakiye").getAsDouble();
    }

    /** The plate's open job as stored (a copy), or null. */
    public synchronized JsonObject acikIs(String plaka) {
        JsonObject is = acikIsBul(plaka);
        return is == null ? null : is.deepCopy();
    }

    public static void main(String[] args) throws Exception {
        baslat();
        System.out.println("Sunucu dinliyor: https://127.0.0.1:" + System.getProperty("sunucu.port", "443")
                + "/web/ (api.example, api.service.example)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void karsila(HttpExchange x) throws IOException {
        try {
            String yol = x.getRequestURI().getPath();
            Map<String, String> form = formCoz(x.getRequestURI().getRawQuery());
            form.putAll(formCoz(new String(oku(x.getRequestBody()), StandardCharsets.UTF_8)));
            if (yol.equals("/web") || yol.equals("/web/")) {
                gonder(x, 200, "text/html; charset=utf-8", SAYFA);
            } else if (!yol.startsWith(ONEK)) {
                gonder(x, 404, JSON_TIPI, nesne("uyari", "Bulunamadı").toString());
            } else if (!"POST".equals(x.getRequestMethod())) {
                gonder(x, 405, JSON_TIPI, nesne("uyari", "Yalnızca POST").toString());
            } else {
                int[] durum = {200};
                JsonObject yanit;
                synchronized (this) {
                    yanit = isle(yol.substring(ONEK.length()), form, durum);
                }
                gonder(x, durum[0], JSON_TIPI, yanit.toString());
            }
        } catch (Exception e) {
            gonder(x, 500, JSON_TIPI, nesne("uyari", "Sunucu hatası: " + e).toString());
        } finally {
            x.close();
        }
    }

    /** One request: the reply body; durum[0] gets the status. Called with the lock held. */
    private JsonObject isle(String yol, Map<String, String> f, int[] durum) {
        String kul = deger(f, "kullanici");
        String sifre = deger(f, "sifre");
        if (yol.equals("kartbakiyeislemleri/kulluygulamagirisi")) {
            JsonObject k = kullanici(kul);
            if (k == null) return nesne("sistemGirisi", false, "uyari", "Kullanıcı bulunamadı.");
            if (!str(k, "sifre").equals(sifre)) return nesne("sistemGirisi", false, "uyari", "Şifre hatalı.");
            return nesne("sistemGirisi", true);
        }
        if (yol.equals("kartbakiyeislemleri/araciskapatma")) {
            // plaka: sürücünün sonradan yazdığı plaka (ilk denemede yok); yoksa kullanıcının kendi aracı
            JsonObject k = kullanici(kul);
            String plaka = deger(f, "plaka");
            JsonObject is = acikIsBul(plaka.isEmpty() ? kul : plaka);
            boolean tamam = k != null && str(k, "sifre").equals(sifre) && is != null;
            if (tamam) is.addProperty("acik", false);
            return nesne("aracIsKapatmaIslemi", tamam);
        }
        JsonObject k = kullanici(kul);
        boolean yetkili = k != null && str(k, "sifre").equals(sifre);
        switch (yol) {
            case "kartbakiyeislemleri/saatliulasimlistesi":
                if (!yetkili) break;
                return nesne("sulBilgileri", sulListeleri.deepCopy());
            case "cihazbaglantiislemleri/cihazbaglantibilgisi":
            case "cihazbaglantiislemleri/cihazisaldibilgisi":
                if (!yetkili) break;
                Map<String, String> kayit = new HashMap<>(f);
                kayit.remove("sifre");
                kayit.put("bildirim", yol.substring(yol.indexOf('/') + 1));
                kayit.put("zaman", LocalDateTime.now().format(ZAMAN));
                cihazKayitlari.add(kayit);
                return nesne("kayitIslemi", true);
            case "cihazbaglantiislemleri/kullaniciyetkisorgusu":
                if (!yetkili) break;
                return nesne("yetkiDurumu", str(k, "yetki_grubu").equals(deger(f, "yetki_grubu")));
            case "kartbakiyeislemleri/cevrimdisicekilenbakiyeler":
                if (!yetkili) break;
                return nesne("cdisiAktarmaIslemi", cevrimDisiAktar(kul, deger(f, "cevrimdisiHareketler")));
            case "kartbakiyeislemleri/aracisbilgisi": {
                if (!yetkili) break;
                JsonObject is = acikIsBul(deger(f, "plaka"));
                JsonObject bilgi = nesne("aracIsiVarMi", is != null);
                if (is != null) {
                    for (String alan : IS_ALANLARI) bilgi.addProperty(alan, is.get(alan).getAsString());
                }
                return nesne("aracIsBilgisi", bilgi);
            }
            case "aracisatamaislemleri/uzaktanaracisatamasi":
                if (!yetkili) break;
                return nesne("aracIsAtamaIslemi", isAta(k, deger(f, "plaka"), deger(f, "sul"),
                        deger(f, "hareket_tarihi"), deger(f, "hareket_saati")));
            case "kartbakiyeislemleri/bakiyecekmeislemi":
                if (!yetkili) break;
                return nesne("bakiyeCekmeIslemi", cek(deger(f, "plaka"), deger(f, "kart_num"), deger(f, "sul"),
                        deger(f, "is_numarasi"), LocalDateTime.now().format(ZAMAN)));
            case "kartbakiyeislemleri/arackarthareketleri": {
                if (!yetkili) break;
                JsonArray liste = new JsonArray();
                for (JsonObject h : hareketler) {
                    if (str(h, "plaka").equals(kul) && !h.get("iade").getAsBoolean()) {
                        JsonObject kopya = h.deepCopy();
                        kopya.remove("iade");
                        liste.add(kopya);
                    }
                }
                return nesne("uyariVarMi", false, "arackarthareketleri",
                        nesne("kartCekimHakeketiVarMi", liste.size() > 0, "kartCekimHareketleri", liste));
            }
            case "kartbakiyeislemleri/hareketiadesi":
                if (!yetkili) break;
                return nesne("kartHareketIadesi", nesne("iadeIslemi", iadeEt(kul, deger(f, "id"))));
            case "kartbakiyeislemleri/kartbakiyesorgulama": {
                if (!yetkili) break;
                JsonObject kart = kart(deger(f, "kart_num"));
                if (kart == null) return nesne("uyariVarMi", true, "uyari", "Kart bulunamadı.");
                return nesne("uyariVarMi", false, "kalanBakiye", kart.get("bakiye").getAsDouble());
            }
            default:
                durum[0] = 404;
                return nesne("uyari", "Bulunamadı");
        }
        durum[0] = 401;
        return nesne("uyari", "Kullanıcı doğrulanamadı.");
    }

    // ---------------------------------------------------------------- işlemler

    /** A card charge; the reply's bakiyeCekmeIslemi object. isNo may be empty. */
    private JsonObject cek(String plaka, String kartNum, String sul, String isNo, String zaman) {
        JsonObject kart = kart(kartNum);
        if (kart == null) return nesne("uyariVarMi", true, "uyari", "Kart bulunamadı.");
        JsonObject is = null;
        for (JsonElement e : isler) {
            JsonObject o = e.getAsJsonObject();
            if (!isNo.isEmpty() && str(o, "id").equals(isNo) && o.get("acik").getAsBoolean()) is = o;
        }
        if (is == null) is = acikIsBul(plaka);
        if (is != null && plaka.isEmpty()) plaka = str(is, "plaka");
        if (sul.isEmpty() && is != null) sul = str(is, "saatli_ulasim_listesi");
        if (!ucretler.has(sul)) return nesne("uyariVarMi", true, "uyari", "Güzergah ücreti bulunamadı.");

        double ucret = ucretler.get(sul).getAsDouble();
        double indirim = kart.get("indirimOrani").getAsDouble();
        double tutar = yuvarla(ucret * (100 - indirim) / 100);
        double bakiye = kart.get("bakiye").getAsDouble();
        if (bakiye < tutar) {
            return nesne("uyariVarMi", true, "bakiyeIslemi", nesne("cekmeIslemi", false, "bakiye_durumu", false,
                    "uyari", "Yetersiz bakiye", "uyari_bakiye", bakiye));
        }
        bakiye = yuvarla(bakiye - tutar);
        kart.addProperty("bakiye", bakiye);
        int sayi = 0;
        if (is != null) {
            sayi = is.get("cekilenKartSayisi").getAsInt() + 1;
            is.addProperty("cekilenKartSayisi", sayi);
        }
        hareketler.add(nesne("id", String.valueOf(++sonHareketId), "plaka", plaka, "sul", sul,
                "kartNum", str(kart, "kart_num"), "guncellemeTarihi", zaman, "hesaplananTutar", ucret,
                "indirimOrani", indirim, "islemTutari", tutar, "iade", false));
        return nesne("uyariVarMi", false, "bakiyeIslemi", nesne("cekmeIslemi", true, "kalanBakiye", bakiye,
                "cekilenTutar", tutar, "cekilenKartSayisi", sayi));
    }

    /**
     * Offline reads: each charged as above; true only when every read was taken. Otherwise none is
     * kept, since the app keeps all its rows and sends them again.
     */
    private boolean cevrimDisiAktar(String kul, String json) {
        JsonArray dizi;
        try {
            dizi = JsonParser.parseString(json).getAsJsonArray();
        } catch (Exception e) {
            return false;
        }
        JsonArray kartYedek = kartlar.deepCopy(), isYedek = isler.deepCopy();
        int hareketSayisi = hareketler.size(), idYedek = sonHareketId;
        boolean hepsi = true;
        for (JsonElement e : dizi) {
            if (!e.isJsonObject()) {
                hepsi = false;
                continue;
            }
            JsonObject h = e.getAsJsonObject();
            String plaka = str(h, "plaka").isEmpty() ? kul : str(h, "plaka");
            String zaman;
            try {
                zaman = LocalDateTime.parse(str(h, "cekmeZamani"), CDISI_ZAMAN).format(ZAMAN);
            } catch (Exception ex) {
                zaman = LocalDateTime.now().format(ZAMAN);
            }
            JsonObject sonuc = cek(plaka, str(h, "kartId"), str(h, "sul"), "", zaman);
            if (sonuc.get("uyariVarMi").getAsBoolean()) hepsi = false;
        }
        if (!hepsi) {
            geriYukle(kartlar, kartYedek);
            geriYukle(isler, isYedek);
            hareketler.subList(hareketSayisi, hareketler.size()).clear();
            sonHareketId = idYedek;
        }
        return hepsi;
    }

    private static void geriYukle(JsonArray dizi, JsonArray yedek) {
        while (dizi.size() > 0) dizi.remove(0);
        dizi.addAll(yedek);
    }

    /** Remote job assignment: opens a new job, closing the plate's earlier open one. */
    private boolean isAta(JsonObject kul, String plaka, String sul, String tarih, String saat) {
        JsonObject liste = null;
        for (JsonElement e : sulListeleri) {
            if (str(e.getAsJsonObject(), "sul_adi").equals(sul)) liste = e.getAsJsonObject();
        }
        if (plaka.isEmpty() || liste == null) return false;
        JsonObject eski = acikIsBul(plaka);
        if (eski != null) eski.addProperty("acik", false);
        LocalDateTime simdi = LocalDateTime.now();
        isler.add(nesne("id", String.valueOf(++sonIsId), "plaka", plaka, "saatli_ulasim_listesi", sul,
                "kurum", str(liste, "kurum"),
                "hareket_tarihi", tarih.isEmpty() ? LocalDate.now().toString() : tarih,
                "hareket_saati", saat.isEmpty() ? simdi.format(DateTimeFormatter.ofPattern("HH:mm")) : saat,
                "sofor", str(kul, "kullanici"), "sofor_ad_soyad", str(kul, "ad_soyad"),
                "cekilenKartSayisi", 0, "acik", true));
        return true;
    }

    /** Refund of one charge of the user's vehicle, once. */
    private boolean iadeEt(String kul, String id) {
        for (JsonObject h : hareketler) {
            if (str(h, "id").equals(id) && str(h, "plaka").equals(kul) && !h.get("iade").getAsBoolean()) {
                JsonObject kart = kart(str(h, "kartNum"));
                if (kart == null) return false;
                kart.addProperty("bakiye", yuvarla(kart.get("bakiye").getAsDouble() + h.get("islemTutari").getAsDouble()));
                h.addProperty("iade", true);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- arama

    private JsonObject kullanici(String ad) {
        for (JsonElement e : kullanicilar) {
            if (!ad.isEmpty() && str(e.getAsJsonObject(), "kullanici").equals(ad)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject kart(String kartNum) {
        String num = kartNum == null ? "" : kartNum.trim();
        for (JsonElement e : kartlar) {
            if (!num.isEmpty() && str(e.getAsJsonObject(), "kart_num").equalsIgnoreCase(num)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject acikIsBul(String plaka) {
        for (JsonElement e : isler) {
            JsonObject o = e.getAsJsonObject();
            if (plaka != null && !plaka.isEmpty() && str(o, "plaka").equals(plaka) && o.get("acik").getAsBoolean()) return o;
        }
        return null;
    }

    // ---------------------------------------------------------------- yardımcılar

    private static String str(JsonObject o, String alan) {
        JsonElement e = o.get(alan);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static String deger(Map<String, String> f, String alan) {
        String d = f.get(alan);
        return d == null ? "" : d.trim();
    }

    private static double yuvarla(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** Builds a JsonObject from key/value pairs. */
    private static JsonObject nesne(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String ad = (String) kv[i];
            Object d = kv[i + 1];
            if (d instanceof JsonElement) o.add(ad, (JsonElement) d);
            else if (d instanceof Boolean) o.addProperty(ad, (Boolean) d);
            else if (d instanceof Number) o.addProperty(ad, (Number) d);
            else o.addProperty(ad, d == null ? null : d.toString());
        }
        return o;
    }

    /** Form-encoded text; a key without '=' counts as absent. */
    private static Map<String, String> formCoz(String metin) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (metin == null) return m;
        for (String parca : metin.split("&")) {
            int i = parca.indexOf('=');
            if (i <= 0) continue;
            m.put(URLDecoder.decode(parca.substring(0, i), "UTF-8"), URLDecoder.decode(parca.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] oku(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        for (int n; (n = in.read(tampon)) > 0; ) b.write(tampon, 0, n);
        return b.toByteArray();
    }

    private static void gonder(HttpExchange x, int durum, String tip, String govde) throws IOException {
        byte[] bayt = govde.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", tip);
        x.sendResponseHeaders(durum, bayt.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bayt);
        }
    }
}
