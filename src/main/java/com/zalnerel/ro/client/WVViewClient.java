package com.zalnerel.ro.client;

import android.content.Context;
import android.webkit.WebViewClient;

/** Keeps the game's pages in the WebView. */
public class WVViewClient extends WebViewClient {

    public WVViewClient(Context context) {
        super();
    }
}
