package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import org.junit.After;
import org.junit.Before;

import sunucu.Sunucu;

/** Her test icin sunucu yedegini yeniden baslatip sonunda durduran ortak taban. */
public abstract class SunuculuTestTabani {

    protected Sunucu sunucu;

    @Before
    public void sunucuyuBaslat() throws Exception {
        sunucu = Sunucu.baslat();
    }

    @After
    public void sunucuyuDurdur() {
        sunucu.durdur();
    }
}
