/*
 * Plain data holder for a record that ties a plate to a sul, an institution, a movement date and
 * time and a driver, with every value kept as a String. Nothing is validated or converted: dates
 * and times keep whatever text the caller sets, and properties never set read as null.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity;

/**
 * Has only the implicit no-argument constructor, so callers fill the object through its setters.
 */
public class AracIsBilgisi {
    private String id;
    private String plaka;
    private String sul;
    private String kurum;
    /**
     * The date and the time are stored as separate strings, and the class never combines or parses
     * them.
     */
    private String hareketTarihi;
    private String hareketSaati;
    private String sofor;
    private String soforAdSoyad;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlaka() {
        return plaka;
    }

    public void setPlaka(String plaka) {
        this.plaka = plaka;
    }

    public String getSul() {
        return sul;
    }

    public void setSul(String sul) {
        this.sul = sul;
    }

    public String getKurum() {
        return kurum;
    }

    public void setKurum(String kurum) {
        this.kurum = kurum;
    }

    public String getHareketTarihi() {
        return hareketTarihi;
    }

    public void setHareketTarihi(String hareketTarihi) {
        this.hareketTarihi = hareketTarihi;
    }

    public String getHareketSaati() {
        return hareketSaati;
    }

    public void setHareketSaati(String hareketSaati) {
        this.hareketSaati = hareketSaati;
    }

    public String getSofor() {
        return sofor;
    }

    public void setSofor(String sofor) {
        this.sofor = sofor;
    }

    public String getSoforAdSoyad() {
        return soforAdSoyad;
    }

    public void setSoforAdSoyad(String soforAdSoyad) {
        this.soforAdSoyad = soforAdSoyad;
    }
}
