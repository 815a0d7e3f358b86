/*
 * One card deduction record as the refund screen receives it. Identifiers, plate, sul, card number
 * and update date are Strings, and the three amounts are doubles. There is no logic beyond the
 * getters and setters.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity;

public class KartCekimHareketleri {
    /**
     * Kept as a String and printed unchanged as the row prefix in the refund list.
     */
    private String satirNum;
    /**
     * The value BakiyeIadeActivity sends as the id field when refunding this record.
     */
    private String id;
    private String plaka;
    private String sul;
    private String kartNum;
    private String guncellemeTarihi;
    /**
     * The amount fields default to 0.0 when not set. The class never computes islemTutari from
     * hesaplananTutar and indirimOrani.
     */
    private double hesaplananTutar;
    private double indirimOrani;
    /**
     * The amount the refund list shows, formatted there with at most two decimals.
     */
    private double islemTutari;

    public String getSatirNum() {
        return satirNum;
    }

    public void setSatirNum(String satirNum) {
        this.satirNum = satirNum;
    }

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

    public String getKartNum() {
        return kartNum;
    }

    public void setKartNum(String kartNum) {
        this.kartNum = kartNum;
    }

    public String getGuncellemeTarihi() {
        return guncellemeTarihi;
    }

    public void setGuncellemeTarihi(String guncellemeTarihi) {
        this.guncellemeTarihi = guncellemeTarihi;
    }

    public double getHesaplananTutar() {
        return hesaplananTutar;
    }

    public void setHesaplananTutar(double hesaplananTutar) {
        this.hesaplananTutar = hesaplananTutar;
    }

    public double getIndirimOrani() {
        return indirimOrani;
    }

    public void setIndirimOrani(double indirimOrani) {
        this.indirimOrani = indirimOrani;
    }

    public double getIslemTutari() {
        return islemTutari;
    }

    public void setIslemTutari(double islemTutari) {
        this.islemTutari = islemTutari;
    }
}
