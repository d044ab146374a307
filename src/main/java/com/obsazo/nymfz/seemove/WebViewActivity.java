/*
 * Shows one page in a WebView built in code, with getUrl as the hook subclasses override to choose
 * the address.
 */
package com.obsazo.nymfz.seemove;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 用WebView打开"url",标题为"name"
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        WebView webView = new WebView(this);
        setContentView(webView);
        // Loading starts only after the WebView is the content view.
        webView.loadUrl(getUrl());
    }

    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }
}
