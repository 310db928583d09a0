/*
 * Entry login screen with four paths that end in LoginTask or GPAgent. Google sign-in returns its
 * result through onActivityResult and handleSignInResult. Another button switches to the account
 * form in LoginActivity2. Guest login uses a freshly generated account and a hashed password, and
 * a test purchase uses fixed order data. A back press must be repeated within two seconds to kill
 * the process.
 */
package com.zalnerel.ro.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zalnerel.googleplay.utils.GPAgent;
import com.zalnerel.utils.GennerUtils;
import com.zalnerel.utils.HexUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
	private Context ctx = this;
    private Button loginBtn, facebookBtn;
    private SignInButton googleBtn;
    private Button guestBtn;
    private Button testLoginBtn;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getSupportActionBar().hide();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		googleBtn = findViewById(R.id.googleBtn);
		googleBtn.setSize(SignInButton.SIZE_WIDE);

		loginBtn = findViewById(R.id.platBtn);
		guestBtn = findViewById(R.id.guestBtn);
		getSharedPreferences("Constants",
				MODE_MULTI_PROCESS);
		testLoginBtn = findViewById(R.id.testLoginButton);
		TextView tv = findViewById(R.id.tv);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		googleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// handleSignInResult later sends the ID token requested here as the password, so
				// requestIdToken must stay or that path gets a null password.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(getString(R.string.server_client_id))
						.requestEmail()
						.build();
				GoogleSignInClient gsc = GoogleSignIn.getClient(ctx,gso);
				Intent signInIntent = gsc.getSignInIntent();
				// Request code 5000 is the value onActivityResult checks to route the result to
				// handleSignInResult.
				startActivityForResult(signInIntent, 5000);
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ctx, LoginActivity2.class);
				// CLEAR_TOP plus finish replaces this screen with the form instead of stacking it
				// on top; LoginActivity2's back button returns the same way.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(intent);
				((LoginActivity)ctx).finish();
			}
		});
		guestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ProgressDialog dialog;
				dialog = ProgressDialog.show(ctx,"提示", "正在登陸中");
				final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				// New guest credentials are generated on each tap and are not kept by this
				// activity. LoginTask still applies its six-character minimum and its letters,
				// digits, '.' and '@' rule to the account.
				String account = GennerUtils.letterCreator(5)+GennerUtils.numberCreator(5);
				String password = GennerUtils.letterCreator(5)+GennerUtils.numberCreator(5);
				// The password is replaced by its MD5 hex digest; if hashing throws, the exception
				// is printed and the plain generated password is sent instead.
				try {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					//加密后的字符串
					password = HexUtils.bytesToHexString(md5.digest(password.getBytes("utf-8")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The progress dialog shown above is handed to LoginTask, which dismisses it when
				// validation fails or the login ends.
				new LoginTask(ctx,account,password,dialog).execute();
			}
		});





		testLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					GPAgent gpAgent = GPAgent.getInstance();
					Map<String,String> extInfo = new HashMap<String, String>();
					// Fixed sample order values feed GPAgent.test and do not depend on any
					// logged-in player.
					extInfo.put("sid", "1");
					extInfo.put("pid", "2");
					extInfo.put("orderNO", "123");
					extInfo.put("appName", "口袋大冒險");
					extInfo.put("productId", "2");
					gpAgent.setOrderMap(extInfo);
					gpAgent.test();
				} catch (Exception e) {

				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
		if (requestCode == 5000) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// The Google ID token serves as the password, and a name built from the package serves
			// as the account, e.g. "GoogleLogin" + "com.zalnerel.ro.client". Passing a null dialog
			// makes LoginTask create its own.
			String password = account.getIdToken();
			String pkg = getPackageName();

			String username = "GoogleLogin"+pkg;
			new LoginTask(ctx,username,password,null).execute();

		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Log.w("TAG", "signInResult:failed code=" + e.getStatusCode());
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Time of the last accepted back press; starting at 0 makes the first press always show the
	 * toast.
	 */
	private long clickTime = 0;

	private void exit() {
		// Example: presses at 10,000 ms and 11,500 ms are 1,500 apart, so the second one kills the
		// process. A second press at 12,500 ms would only show the toast again and reset
		// clickTime.
		if ((System.currentTimeMillis() - clickTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次Back鍵退出遊戲",
					Toast.LENGTH_SHORT).show();
			clickTime = System.currentTimeMillis();
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}


}
