/*
 * Hosts the game page in a full-screen WebView. On creation it configures the view, reads the
 * stored login from the "Constants" preferences, and then either loads the game page with those
 * credentials or sends the user to LoginActivity. It also registers the "jsWebView" JavaScript
 * bridge and the view and chrome clients, then initializes the shared GPAgent and queries
 * purchases when a "d" entry exists in the "charge" preferences. showMsg and showProgress post
 * their work to the WebView, so they can be called from any thread. Two Back presses within two
 * seconds end the process.
 */
package com.zalnerel.ro.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerel.AppConfig;
import com.zalnerel.googleplay.utils.GPAgent;

public class MainActivity2 extends AppCompatActivity {
	/**
	 * The value is copied once, when the class is initialized. A later assignment to
	 * AppConfig.GAMEHOST, such as the one MainActivity3 makes, does not change this field.
	 */
	public static String gameMainServerIp = AppConfig.GAMEHOST;
	public static int gamePort = AppConfig.GAMEPORT;
	private WebView webView;
	/**
	 * init fills this from the stored preferences, and an empty string sends the user to login.
	 * showProgress reads it again to rebuild the game URL, together with password.
	 */
	public String account = "";
	public String password = "";
	private Button testBtn;
	private GPAgent gpAgent;
	/**
	 * Must run after webView is assigned in onCreate, because every step here dereferences it.
	 */
	private void init() {

		webView.setBackgroundColor(0);
		// The drawable shows through wherever the page itself is transparent, since the color was
		// just set to 0.
		webView.setBackgroundResource(R.drawable.bg3);
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);

		webSettings.setAppCacheEnabled(true);
		// 8 * 1024 * 1024 = 8388608 bytes, or 8 MB of application cache.
		webSettings.setAppCacheMaxSize(8*1024*1024);
		String appCacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setAllowContentAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);//支持缩放按钮
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);//隐藏缩放工具条
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		// MainActivity3 sets "updateGame" when the server's version string differs from the stored
		// one. Resetting it right after clearing the cache means the cache is wiped once per
		// version change.
		SharedPreferences constantsSp = getSharedPreferences("Constants", MODE_MULTI_PROCESS);
		if(constantsSp.getBoolean("updateGame", false)){
			webView.clearCache(true);
			constantsSp.edit().putBoolean("updateGame", false).commit();
		}
		account = constantsSp.getString("account", "");
		password = constantsSp.getString("password", "");
		// With no stored account, the login screen replaces this activity. The rest of init still
		// runs on the finishing activity, because nothing returns here.
		if("".equals(account)){
			Intent intent = new Intent(MainActivity2.this,LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else{
			// Only the password goes through Uri.encode; the account is appended exactly as it was
			// stored.
			webView.loadUrl("http://"+AppConfig.GAMEHOST+"/gd/index.html?username="+account+"&pwd="+Uri.encode(password));
		}

		// Page scripts reach the native side through the name "jsWebView". The activity is passed
		// so the bridge can call back into methods such as showMsg.
		webView.addJavascriptInterface(new JsInterface(this,webView,MainActivity2.this), "jsWebView");
		webView.setDrawingCacheEnabled(true);
		webView.setWebViewClient(new WVViewClient(MainActivity2.this));
		webView.setWebChromeClient(new WVChromeClient(MainActivity2.this,MainActivity2.this));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enableSlowWholeDocumentDraw has to run before any WebView exists, which is why it comes
		// before setContentView inflates the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
		}
		setContentView(R.layout.activity_main2);
		// permitAll turns off StrictMode's thread checks, so work done on the main thread, such as
		// network access, is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		getSupportActionBar().hide();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		webView = findViewById(R.id.wv_webview);
		init();
		testBtn = findViewById(R.id.test);
		testBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// initialize must come before the instance is kept and used. Purchases are queried only
		// when the "charge" preferences hold a "d" value.
		GPAgent.getInstance().initialize(MainActivity2.this);
		gpAgent = GPAgent.getInstance();
		SharedPreferences chargeSp = getSharedPreferences("charge",MODE_MULTI_PROCESS);
		String d =  chargeSp.getString("d",null);
		if(d!=null){
			gpAgent.queryPurchases();
		}
	}
	@Override
	protected void onDestroy() {
		if(webView!=null){
			webView.destroy();
		}
		// Disconnects the same singleton that onCreate initialized.
		GPAgent.getInstance().disConnect();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Time in milliseconds of the last Back press that showed the prompt. It starts at 0, so the
	 * first press always prompts.
	 */
	private long clickTime = 0;
	/**
	 * flag 1 shows the purchase-success alert and flag 0 shows the failure alert; any other value
	 * does nothing. orderId and productId are not read here.
	 */
	public void showMsg(int flag,String orderId,String productId){
		webView.post(new Runnable() {
			@Override
			public void run() {
				if(flag==1){
					// The script first replaces window.alert with a version that alerts from a
					// hidden, temporary iframe and falls back to wAlert if that throws. It then
					// calls alert with the message.
					webView.loadUrl("javascript:"+"window.alert = function (message) {     try {         var iframe = document.createElement(\"IFRAME\");         iframe.style.display = \"none\";                                iframe.setAttribute(\"src\", 'data:text/plain,');                                document.documentElement.appendChild(iframe);                                var alertFrame = window.frames[0];                                var iwindow = alertFrame.window;                                if (iwindow == undefined) {                                    iwindow = alertFrame.contentWindow;                                }                                iwindow.alert(message);                                iframe.parentNode.removeChild(iframe);                            }                            catch (exc) {                                return wAlert(message);                            }                        };"+"alert('購買成功,請重新進入遊戲');");
				}else if(flag==0){
					webView.loadUrl("javascript:"+"window.alert = function (message) {     try {         var iframe = document.createElement(\"IFRAME\");         iframe.style.display = \"none\";                                iframe.setAttribute(\"src\", 'data:text/plain,');                                document.documentElement.appendChild(iframe);                                var alertFrame = window.frames[0];                                var iwindow = alertFrame.window;                                if (iwindow == undefined) {                                    iwindow = alertFrame.contentWindow;                                }                                iwindow.alert(message);                                iframe.parentNode.removeChild(iframe);                            }                            catch (exc) {                                return wAlert(message);                            }                        };"+"alert('購買失敗!如遇購買問題,請聯繫管理員郵箱support@mail.example');");
				}
			}
		});
	}

	/**
	 * flag 1 switches the view to the loading page. Any other value reloads the game page with the
	 * stored account and password.
	 */
	public void showProgress(int flag){
		if(flag==1){
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("http://"+AppConfig.GAMEHOST+"/gd/loading/index.html");
				}
			});

		}else{
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("http://"+AppConfig.GAMEHOST+"/gd/index.html?username="+account+"&pwd="+Uri.encode(password));
				}
			});

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, so the WebView never navigates back through its history.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A press more than 2000 ms after the recorded time shows the prompt and restarts the window;
	 * a press within it kills the process. Example: press at t=0 prompts, t=1500 gives 1500 <=
	 * 2000 and kills; t=2500 would prompt again.
	 */
	private void exit(){
		if ((System.currentTimeMillis() - clickTime) > 2000){
			Toast.makeText(getApplicationContext(), "再按一次Back鍵退出遊戲", Toast.LENGTH_SHORT).show();
			clickTime = System.currentTimeMillis();
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Empties "account" and "token" with two separate commits and leaves "password" in place. The
	 * next init therefore sees an empty account and opens LoginActivity.
	 */
	public void clearLoginInfo(){
		SharedPreferences constantsSp = getSharedPreferences("Constants", MODE_MULTI_PROCESS);
		constantsSp.edit().putString("account", "").commit();
		constantsSp.edit().putString("token", "").commit();
	}





}
