package com.mimenia.mbuzzzglobal.ui.recharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the payment page of the "link" extra. When the page sends the browser on to a URL whose
 * "status" query value is "success", the payment is done: RESULT_OK with "result" = "success".
 * Leaving the screen any other way gives RESULT_CANCELED.
 */
public class PayPalWebView extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setResult(RESULT_CANCELED);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                checkPayment(url);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                checkPayment(url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("link"));
    }

    void checkPayment(String url) {
        if ("success".equalsIgnoreCase(Uri.parse(url).getQueryParameter("status")) && !isFinishing()) {
            Intent data = new Intent();
            data.putExtra("result", "success");
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
