/*
 * Chrome client that logs each page-load progress value (0 to 100) under the tag "MainActivity".
 * It stores the context and activity it is given, but only logs and calls the base method.
 */
package com.zalnerel.ro.client;

import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WVChromeClient extends WebChromeClient {
    private Context _context;
    private MainActivity2 _activity;
    public WVChromeClient(Context context,MainActivity2 activity) {
        _context = context;
        _activity = activity;
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Log.d("MainActivity", "newProgress："+newProgress);
    }

}
