/*
 * Shows a fixed remote page inside the app: onCreate enables JavaScript on the layout's WebView,
 * installs a plain WebViewClient and loads the page.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web uygulamasini uygulama icinde gosterir.
 */
public class WebUyglamasiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_uyglamasi);

        WebView webUyglamasiWBV = findViewById(R.id.webUyglamasiWBV);
        webUyglamasiWBV.getSettings().setJavaScriptEnabled(true);
        // linkler tarayiciya degil ayni WebView'e acilsin
        webUyglamasiWBV.setWebViewClient(new WebViewClient());
        webUyglamasiWBV.loadUrl("https://api.example/web/");
    }
}
