/*
 * Carries one card transaction recorded offline: card id, sul, plate, movement date and time, and
 * the deduction moment. Every value is an unvalidated String behind a plain getter and setter, and
 * any field never set reads as null.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity;

public class CevrimDisiKartHareketi {
    private String kartId;
    private String sul;
    private String islemXY;
    private String plaka;
    private String hareketTarihi;
    private String hareketSaati;
    /**
     * Stored separately from hareketTarihi and hareketSaati; the class never derives one from the
     * others.
     */
    private String cekmeZamani;

    public String getKartId() {
        return kartId;
    }

    public void setKartId(String kartId) {
        this.kartId = kartId;
    }

    public String getSul() {
        return sul;
    }

    public void setSul(String sul) {
        this.sul = sul;
    }

    public String getIslemXY() {
        return islemXY;
    }

    public void setIslemXY(String islemXY) {
        this.islemXY = islemXY;
    }

    public String getPlaka() {
        return plaka;
    }

    public void setPlaka(String plaka) {
        this.plaka = plaka;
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

    public String getCekmeZamani() {
        return cekmeZamani;
    }

    public void setCekmeZamani(String cekmeZamani) {
        this.cekmeZamani = cekmeZamani;
    }
}
