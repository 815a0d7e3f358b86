/*
 * Holds the five device values that CihazBilgileriActivity moves between its form and SQLite, one
 * String each. No validation is done, and unset fields read as null.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity;

public class CihazBilgileri {
    private String plaka;
    private String cihazAdi;
    private String cihazKurumNumarasi;
    private String cihazNumarasi;
    /**
     * The value that CihazBilgileriActivity locks in its form once a record exists.
     */
    private String iccidNumarasi;

    public String getPlaka() {
        return plaka;
    }

    public void setPlaka(String plaka) {
        this.plaka = plaka;
    }

    public String getCihazAdi() {
        return cihazAdi;
    }

    public void setCihazAdi(String cihazAdi) {
        this.cihazAdi = cihazAdi;
    }

    public String getCihazKurumNumarasi() {
        return cihazKurumNumarasi;
    }

    public void setCihazKurumNumarasi(String cihazKurumNumarasi) {
        this.cihazKurumNumarasi = cihazKurumNumarasi;
    }

    public String getCihazNumarasi() {
        return cihazNumarasi;
    }

    public void setCihazNumarasi(String cihazNumarasi) {
        this.cihazNumarasi = cihazNumarasi;
    }

    public String getIccidNumarasi() {
        return iccidNumarasi;
    }

    public void setIccidNumarasi(String iccidNumarasi) {
        this.iccidNumarasi = iccidNumarasi;
    }
}
