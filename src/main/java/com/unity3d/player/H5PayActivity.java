/*
 * Full-screen WebView that loads the pay URL passed in the intent and keeps http and https
 * navigation inside the page. Any other scheme is sent out as an ACTION_VIEW intent, so the
 * matching installed app opens. When no app can take the link, it is logged and dropped. The
 * payPlatform extra is only logged.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the H5 pay page (extras payPlatform and payUrl from MyActivity.h5Pay) in a WebView; a link
 * to another app's scheme (weixin://, alipays://) is handed to the system.
 */
public class H5PayActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when the extra is missing.
        int payPlatform = getIntent().getIntExtra("payPlatform", 0);
        String payUrl = getIntent().getStringExtra("payUrl");
        Log.d("H5PayActivity", "payPlatform " + payPlatform + " url " + payUrl);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load web links itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e("H5PayActivity", "no app for " + url);
                }
                // true stops the WebView from loading the link, even when no app took it.
                return true;
            }
        });
        setContentView(mWebView);
        // Without a payUrl the activity shows a blank page and stays open until closed.
        if (payUrl != null) {
            mWebView.loadUrl(payUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's native resources before the activity goes away.
        mWebView.destroy();
        super.onDestroy();
    }
}
