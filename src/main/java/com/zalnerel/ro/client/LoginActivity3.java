/*
 * Alternative login form on the same layout as LoginActivity2; it validates the account itself and
 * calls MinaApis.login directly instead of going through LoginTask. A successful reply is read as
 * a JSON array whose first element holds a token. The account and token are saved in the
 * "Constants" preferences and MainActivity2 is opened. The callback's onPreStart and onFinish show
 * and dismiss the progress dialog.
 */
package com.zalnerel.ro.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerel.api.Callback;
import com.zalnerel.api.MinaApis;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity3 extends AppCompatActivity implements View.OnClickListener {

    private Button loginBtn, backBtn;
    private Context ctx = this;
    private EditText accountInputText,passwordInputText;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        loginBtn = findViewById(R.id.loginBtn);
        backBtn = findViewById(R.id.backBtn);
        accountInputText = findViewById(R.id.accountInputText);
        passwordInputText = findViewById(R.id.passwordInputText);

        loginBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons register this activity as their listener, so the view id decides which
        // action runs.
        switch (v.getId()) {
            case R.id.loginBtn:
                checkLogin();
                break;
            case R.id.backBtn:
                Intent intent = new Intent(ctx, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(intent);
                finish();
                break;
        }
    }

    public void checkLogin() {
        String account = accountInputText.getText().toString();
        String password = passwordInputText.getText().toString();

        // Accounts shorter than six characters are rejected, so "abc12" fails and "abc123" passes;
        // the password is not checked at all.
        if (account.length()<6){
            Toast.makeText(ctx, "賬號長度必須大於6位", Toast.LENGTH_SHORT).show();
            return;
        }
        // The pattern matches any character other than ASCII letters, digits, '.' and '@'. So
        // "user_01" is rejected for its underscore, while "a.b@c1" passes.
        if (Pattern.compile("[^a-zA-Z0-9.@]+").matcher(account).find()){
            Toast.makeText(ctx, "賬號只能由數字、字母、'@'、'.'組成", Toast.LENGTH_SHORT).show();
            return;
        }
        doLogin(account,password);
    }

    public void doLogin(final String account, String password) {
        // The dialog is created only once and reused across repeated login attempts.
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("正在登陸中");
        }
        MinaApis.login(account, password, this.getPackageName(), new Callback() {
            @Override
            public void onPreStart() {
                super.onPreStart();
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONArray jsonarray = new JSONArray(t);
                    // The response must be an array whose first element parses as an object with a
                    // "token" field. Any parse error or missing field lands in the catch and shows
                    // the failure toast.
                    JSONObject jsonObj = new JSONObject(jsonarray.get(0).toString());
                    SharedPreferences settings = ctx.getSharedPreferences("Constants",
                            MODE_MULTI_PROCESS);
                    settings.edit().putString("account", account).commit();
                    settings.edit().putString("token", jsonObj.getString("token")).commit();

                    Intent intent = new Intent(ctx, MainActivity2.class);
                    ctx.startActivity(intent);
                    // Finishing removes the form, so it is no longer on the back stack beneath
                    // MainActivity2.
                    LoginActivity3.this.finish();
                } catch (Exception e) {
                    Toast.makeText(ctx, "登陸失敗", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                Toast.makeText(ctx, strMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
