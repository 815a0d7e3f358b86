/*
 * Holds a named timetable of an institution, with one list of time strings for each weekday. Each
 * list starts as an empty ArrayList, so a getter returns a non-null list unless a setter stored
 * null. Getters return the internal lists themselves, so a caller that adds to a returned list
 * changes this object.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Entity;

import java.util.ArrayList;
import java.util.List;

public class SaatliUlasimListesi {
    private String kurum;
    private String saatliUlasimListesiAdi;
    /**
     * The seven days are separate fields, so finding a weekday's times means choosing the matching
     * getter.
     */
    private List<String> ptesiSaatler = new ArrayList<>();
    private List<String> saliSaatler = new ArrayList<>();
    private List<String> carsambaSaatler = new ArrayList<>();
    private List<String> persembeSaatler = new ArrayList<>();
    private List<String> cumaSaatler = new ArrayList<>();
    private List<String> ctesiSaatler = new ArrayList<>();
    private List<String> pazarSaatler = new ArrayList<>();

    public String getKurum() {
        return kurum;
    }

    public void setKurum(String kurum) {
        this.kurum = kurum;
    }

    public String getSaatliUlasimListesiAdi() {
        return saatliUlasimListesiAdi;
    }

    public void setSaatliUlasimListesiAdi(String saatliUlasimListesiAdi) {
        this.saatliUlasimListesiAdi = saatliUlasimListesiAdi;
    }

    public List<String> getPtesiSaatler() {
        return ptesiSaatler;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes by the caller show
     * through here; the same holds for every day's setter.
     */
    public void setPtesiSaatler(List<String> ptesiSaatler) {
        this.ptesiSaatler = ptesiSaatler;
    }

    public List<String> getSaliSaatler() {
        return saliSaatler;
    }

    public void setSaliSaatler(List<String> saliSaatler) {
        this.saliSaatler = saliSaatler;
    }

    public List<String> getCarsambaSaatler() {
        return carsambaSaatler;
    }

    public void setCarsambaSaatler(List<String> carsambaSaatler) {
        this.carsambaSaatler = carsambaSaatler;
    }

    public List<String> getPersembeSaatler() {
        return persembeSaatler;
    }

    public void setPersembeSaatler(List<String> persembeSaatler) {
        this.persembeSaatler = persembeSaatler;
    }

    public List<String> getCumaSaatler() {
        return cumaSaatler;
    }

    public void setCumaSaatler(List<String> cumaSaatler) {
        this.cumaSaatler = cumaSaatler;
    }

    public List<String> getCtesiSaatler() {
        return ctesiSaatler;
    }

    public void setCtesiSaatler(List<String> ctesiSaatler) {
        this.ctesiSaatler = ctesiSaatler;
    }

    public List<String> getPazarSaatler() {
        return pazarSaatler;
    }

    public void setPazarSaatler(List<String> pazarSaatler) {
        this.pazarSaatler = pazarSaatler;
    }
}
