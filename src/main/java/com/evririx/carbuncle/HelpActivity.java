/*
 * Creates a WebView in code, with no layout resource, loads index.html from the app's bundled
 * assets and makes the WebView the whole content view.
 */
package com.evririx.carbuncle;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled help page.
 */
public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
