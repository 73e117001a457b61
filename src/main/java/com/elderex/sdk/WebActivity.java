/*
 * Loads the page named by the launching intent's "webpage" extra into a WebView that fills the
 * activity, with JavaScript enabled, a window progress bar driven by load progress, and a short
 * toast when a load error is reported.
 */
package com.elderex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebActivity extends Activity {
    /**
     * Keeps its empty default when the activity has no intent.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null)
            url = intent.getStringExtra("webpage");

        WebView webView = new WebView(this);
        final Activity activity = this;

        // Android requires window features to be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets secure pages load some insecure content on Lollipop and later, where WebView
            // may otherwise block it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while setProgress expects 0 to 10000, so
                // 50 becomes 5000.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Cannot open page! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        webView.loadUrl(url);
    }
}
