/*
 * Checks that the web screen loads the service's web root with JavaScript enabled and keeps
 * in-site links inside its own WebView.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebUyglamasiActivityTest {

    @Test
    public void webUygulamasiAyniWebViewIcindeAcilir() {
        WebView web = Robolectric.setupActivity(WebUyglamasiActivity.class).findViewById(R.id.webUyglamasiWBV);
        assertEquals("https://api.example/web/", shadowOf(web).getLastLoadedUrl());
        // A false result from shouldOverrideUrlLoading means the WebView loads the link itself
        // instead of handing it to another app.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.example/web/rapor"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
