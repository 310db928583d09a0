/*
 * Exposes native actions to JavaScript running in a WebView. The page can log a string and get a
 * cbMessage callback, start a purchase through GPAgent, or send the player back to the login
 * screen. Order details go to GPAgent through setOrderMap before payByProductId is called.
 * gotoLogin requires the context passed in to be a MainActivity2.
 */
package com.zalnerel.ro.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnerel.googleplay.utils.GPAgent;
import com.zalnerel.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class JsInterface {
	//安卓手机JavaScript交互
	private Context ctx;
	private final WebView wv;


	public JsInterface(Context ctx, WebView wv, Activity activity) {
		super();
		this.ctx = ctx;
		this.wv = wv;

	}
	@JavascriptInterface
	public void test(String str) {
		Log.i("test", str);
		// Methods marked JavascriptInterface are called off the UI thread, so loadUrl is posted to
		// run on the WebView's own thread.
		wv.post(new Runnable() {
			@Override
			public void run() {
				wv.loadUrl("javascript:cbMessage('message');", null);
			}
		});
	}

	@JavascriptInterface
	public void pay(String roleId, String servId, String money, String pid) {
		GPAgent gpAgent = GPAgent.getInstance();

		Map<String, String> extInfos = new HashMap<String, String>();
		extInfos.put("servid", servId);
		extInfos.put("productId", pid);
		extInfos.put("roleid", roleId);
		extInfos.put("money", money);
		extInfos.put("appName", AppUtils.getAppName(ctx));
		
		gpAgent.setOrderMap(extInfos);
		//游戏的productId与sku对应
		gpAgent.payByProductId(pid+"");

	}

	@JavascriptInterface
	public void gotoLogin() {

		((MainActivity2) ctx).clearLoginInfo();

		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		((MainActivity2) ctx).finish();
	}
}
