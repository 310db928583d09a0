/*
 * Plain account-and-password form. The login button passes the raw text of both fields to
 * LoginTask, which validates the account and performs the request. The back button returns to
 * LoginActivity with CLEAR_TOP and finishes this screen.
 */
package com.zalnerel.ro.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity2 extends AppCompatActivity {

    private LinearLayout linearLayout;
    private Button backBtn, loginBtn;
    private Context ctx = this;
    private EditText accountInputText,passwordInputText;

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
        //設置背景透明度
        linearLayout = findViewById(R.id.accountTextLine);
        // Alpha runs from 0 to 255, so 150 leaves the account row's background about 59% opaque.
        linearLayout.getBackground().setAlpha(150);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInputText.getText().toString();
                String password = passwordInputText.getText().toString();

                // The password is sent as typed, not hashed as in the guest path. A null dialog
                // makes LoginTask build its own progress dialog.
                new LoginTask(ctx,account,password,null).execute();
            }
        });


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(intent);
                ((LoginActivity2) ctx).finish();
            }
        });
    }
}
