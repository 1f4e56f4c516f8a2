/*
 * Loads a URL passed in the intent into a WebView with JavaScript and DOM storage turned on, and
 * uses the "HEADER" extra as the screen title. Links followed inside the page stay in this
 * WebView, because shouldOverrideUrlLoading returns false. A URL ending in ".pdf" is wrapped in an
 * online document viewer prefix so the file renders as a page.
 */
package com.zenvolor.eyoklama;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvolor.eyoklama.Utils.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebviewActivity extends BaseActivity {
    private String URL,HEADER;

    private WebView webView;

    /**
     * The target is appended URL-encoded, so a path such as "/docs/a b.pdf" is sent as
     * "%2Fdocs%2Fa+b.pdf".
     */
    private String PDF_OPENER_LINK = "https://docs.google.com/gview?embedded=true&url=";

    private void initializeComponents() {
        webView = findViewById(R.id.webview);

        loadWebview();
    }

    private void loadWebview(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        // Pages loaded from file URLs may not read other files or content from other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                return false;
            }
        });
        // The check is case-sensitive. "a.pdf" is appended to the viewer link URL-encoded, while
        // "a.PDF" loads as is.
        if(URL.endsWith(".pdf")) {
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below does not
                // run in practice.
                URL = PDF_OPENER_LINK + URLEncoder.encode(URL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        webView.loadUrl(URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        //load url
        if (getIntent().getExtras().containsKey("URL"))
            URL = getIntent().getExtras().getString("URL");

        // HEADER stays null when the extra is absent and is passed to setupHeader as it is.
        if (getIntent().getExtras().containsKey("HEADER"))
            HEADER = getIntent().getExtras().getString("HEADER");

        setupHeader(HEADER);
        initializeComponents();
    }

}
