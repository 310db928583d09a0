/*
 * WebView subclass that configures itself during construction, since both constructors end in
 * init. The settings largely match MainActivity2.init: JavaScript, DOM storage, an 8 MB app cache,
 * file and content access, hidden zoom controls and remote debugging. It attaches a JsInterface
 * under "jsWebView" with a null activity, a WVViewClient and a plain WebChromeClient. Finally it
 * runs the alert-replacing script.
 */
package com.zalnerel.ro.client;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MyWebView extends WebView {

    private Context ctx;
    /**
     * Delegates to the two-argument constructor with no attributes.
     */
    public MyWebView(Context context) {
        this(context, null);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be set before init, which passes ctx to JsInterface and WVViewClient.
        ctx = context;
        init();
    }

    private void init() {
        WebSettings webSettings = this.getSettings();

        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(8*1024*1024);

        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//设置远程调试模式，可以让网页支持调试，更简单的分析问题
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // The field declared below has no initializer, so the value set here during construction
        // is kept.
        jsInterface = new JsInterface(ctx, this, null);
        this.addJavascriptInterface(jsInterface, "jsWebView");
        this.setDrawingCacheEnabled(true);
        this.setWebViewClient(new WVViewClient(ctx));
        this.setWebChromeClient(new WebChromeClient());
        addJavascript();
    }
    /**
     * A javascript: URL acts on whatever document is loaded at that moment. A page loaded
     * afterwards starts with its own, unmodified window.alert.
     */
    public void addJavascript(){
        this.loadUrl("javascript:"+"window.alert = function (message) {     try {         var iframe = document.createElement(\"IFRAME\");         iframe.style.display = \"none\";                                iframe.setAttribute(\"src\", 'data:text/plain,');                                document.documentElement.appendChild(iframe);                                var alertFrame = window.frames[0];                                var iwindow = alertFrame.window;                                if (iwindow == undefined) {                                    iwindow = alertFrame.contentWindow;                                }                                iwindow.alert(message);                                iframe.parentNode.removeChild(iframe);                            }                            catch (exc) {                                return wAlert(message);                            }                        };");
    }


    public JsInterface jsInterface;

    /**
     * JavaScript is switched off before destroy, and the view must not be used after this call.
     */
    public void onDestroy(){
        this.getSettings().setJavaScriptEnabled(false);
        this.destroy();
    }

}
