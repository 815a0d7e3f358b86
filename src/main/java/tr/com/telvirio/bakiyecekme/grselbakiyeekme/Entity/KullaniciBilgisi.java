/*
 * Holds a user's name and password, an int session field and two date strings. The activities send
 * the name and password as the kullanici and sifre form fields of every request.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity;

public class KullaniciBilgisi {
    private String kullaniciAdi;
    private String sifre;
    /**
     * Defaults to 0 when never set; the class gives its values no meaning.
     */
    private int oturumBilgisi;
    private String kayitTarihi;
    private String guncellemeTarihi;

    public String getKullaniciAdi() {
        return kullaniciAdi;
    }

    public void setKullaniciAdi(String kullaniciAdi) {
        this.kullaniciAdi = kullaniciAdi;
    }

    public String getSifre() {
        return sifre;
    }

    public void setSifre(String sifre) {
        this.sifre = sifre;
    }

    public int getOturumBilgisi() {
        return oturumBilgisi;
    }

    public void setOturumBilgisi(int oturumBilgisi) {
        this.oturumBilgisi = oturumBilgisi;
    }

    public String getKayitTarihi() {
        return kayitTarihi;
    }

    public void setKayitTarihi(String kayitTarihi) {
        this.kayitTarihi = kayitTarihi;
    }

    public String getGuncellemeTarihi() {
        return guncellemeTarihi;
    }

    public void setGuncellemeTarihi(String guncellemeTarihi) {
        this.guncellemeTarihi = guncellemeTarihi;
    }
}
