/*
 * Background login used by LoginActivity for guest and Google sign-in and by LoginActivity2 for
 * typed credentials. doInBackground runs checkLogin, which rejects bad accounts with a toast.
 * doLogin then calls MinaApis.login, whose callback shows the progress dialog. On success it saves
 * the returned username and password in the "Constants" preferences and opens MainActivity2. The
 * context must be an Activity, since every UI step goes through runOnUiThread.
 */
package com.zalnerel.ro.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalnerel.api.Callback;
import com.zalnerel.api.MinaApis;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String account;
    private String password;
    private ProgressDialog dialog;
    private String pkg;
    public LoginTask(Context context, String account, String password, ProgressDialog dialog) {
        this.context = context;
        this.account = account;
        this.password = password;
        this.dialog = dialog;

    }

    @Override
    protected Void doInBackground(Void... voids) {
        checkLogin();
        return null;
    }


    public void checkLogin() {
        // Rules match LoginActivity3: at least six characters, drawn only from letters, digits,
        // '.' and '@'. A failure toasts the reason and dismisses any dialog the caller passed.
        if (account.length()<6){
            ToastShowOnUI("賬號長度必須大於6位");
            DialogDismiss();
            return;
        }
        if (Pattern.compile("[^a-zA-Z0-9.@]+").matcher(account).find()){
            ToastShowOnUI("賬號只能由數字、字母、'@'、'.'組成");
            DialogDismiss();
            return;
        }
        doLogin(account,password);
    }

    /**
     * Toasts need the UI thread, and this is called from doInBackground and from the login
     * callbacks.
     */
    public void ToastShowOnUI(final String msg){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }
    public void DialogShowOnUI(){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    public void doLogin(final String account, String password) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A caller passing null, as the Google path and LoginActivity2 do, gets a dialog
                // built here. Creation is posted to the UI thread, so it runs asynchronously to
                // the login call below.
                if (null == dialog) {
                    dialog = new ProgressDialog(context);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setMessage("正在登陸中");
                }
            }
        });

        MinaApis.login(account, password, context.getPackageName(), new Callback() {
            @Override
            public void onPreStart() {
                super.onPreStart();
                DialogShowOnUI();
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONArray jsonarray = new JSONArray(t);
                    JSONObject jsonObj = new JSONObject(jsonarray.get(0).toString());
                    SharedPreferences settings = context.getSharedPreferences("Constants",
                            Context.MODE_MULTI_PROCESS);
                    // Unlike LoginActivity3, which stores a token, this path saves the username
                    // and password fields from the first element of the reply array.
                    settings.edit().putString("account", jsonObj.getString("username")).commit();
                    settings.edit().putString("password", jsonObj.getString("password")).commit();
                    Intent intent = new Intent(context, MainActivity2.class);
                    context.startActivity(intent);

                } catch (Exception e) {
                    ToastShowOnUI("登陸失敗");
                } finally {
                    // Dismissal sits in finally so the dialog closes whether saving succeeded or a
                    // parse error was toasted.
                    DialogDismiss();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                ToastShowOnUI(strMsg);
                DialogDismiss();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                DialogDismiss();
            }
        });
    }
    /**
     * Does nothing when the dialog is null or already hidden, so the several callers that dismiss
     * along one path cause no error.
     */
    private void DialogDismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }



}
