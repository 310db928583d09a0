/*
 * Background login that talks to the game server directly through MinaManager rather than
 * MinaApis. doInBackground applies the same account rules as the other login screens. loginByMina
 * then connects to the host and port held in MainActivity2 and sends a login request. From the
 * Observer reply it shows the server's message in a dialog; when state is "1", the dialog's
 * confirm button saves the account and token and opens MainActivity2.
 */
package com.zalnerel.ro.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalnerel.mina.MinaManager;
import com.zalnerel.utils.HexUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginRequestTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String account;
    private String password;
    private ProgressDialog dialog;

    /**
     * The context must be an Activity, because dialogs are shown through its runOnUiThread. The
     * dialog must be non-null, because every path dismisses it without a check.
     */
    public LoginRequestTask(Context context, String account, String password, ProgressDialog dialog) {
        this.context = context;
        this.account = account;
        this.password = password;
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The builder is filled on this background thread but shown only inside runOnUiThread,
        // since a dialog may only be displayed from the UI thread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Same rule as LoginActivity3: fewer than six characters stops the task before any
        // connection is made.
        if (account.length()<6){
            dialog.dismiss();
            builder.setMessage("賬號長度必須大於6位");
            builder.setTitle("提示：");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
            return null;
        }
        // Any character besides letters, digits, '.' and '@' also stops the task, e.g. "name 01"
        // because of its space.
        if (Pattern.compile("[^a-zA-Z0-9.@]+").matcher(account).find()){
            dialog.dismiss();
            builder.setMessage("賬號只能由數字、字母、'@'、'.'組成");
            builder.setTitle("提示：");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
            return null;
        }

        loginByMina(builder);

        return null;
    }

    public void loginByMina(final AlertDialog.Builder builder){
        final MinaManager manager = new MinaManager();
        // A false result skips sending and leads to the retry dialog in the else branch.
        boolean connect = manager.connect(MainActivity2.gameMainServerIp, MainActivity2.gamePort);
        if (connect){
            //加密后的密码
            String password_md5="";
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                //加密后的字符串
                password_md5 = HexUtils.bytesToHexString(md5.digest(password.getBytes("utf-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String,String> data = new HashMap<String, String>();
            data.put("userName",account);
            data.put("password",password_md5);

            // The user data is serialized first and placed under "d" as a string, so the message
            // is nested JSON, e.g.
            // {"type":"login","d":"{\"userName\":\"player01\",\"password\":\"<hex>\"}"}; key order
            // follows the HashMap.
            String dataString = new JSONObject(data).toString();

            Map<String,String> params = new HashMap<>();
            params.put("type","login");
            params.put("d",dataString);
            JSONObject paramsObj = new JSONObject(params);

            manager.writeToServer(paramsObj.toString(), new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // The reply must be JSON with "msg" and "state"; if parsing fails, the
                    // progress dialog is dismissed and no message is shown.
                    String receiveMsg = arg.toString();
                    try {
                        final JSONObject jobj = new JSONObject(receiveMsg);
                        String msg = jobj.getString("msg");
                        final String state = jobj.getString("state");
                        dialog.dismiss();

                        builder.setTitle("提示：");
                        builder.setMessage(msg);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only state "1" counts as success. Its "data" field is itself a
                                // string holding a JSON array whose first element carries the
                                // token.
                                if ("1".equals(state)){
                                    try {
                                        //得到用户信息
                                        String userInfo = jobj.getString("data");
                                        JSONArray jsonarray = new JSONArray(userInfo);
                                        JSONObject jsonObj = new JSONObject(jsonarray.get(0).toString());
                                        SharedPreferences settings = context.getSharedPreferences("Constants",
                                                Context.MODE_MULTI_PROCESS);
                                        settings.edit().putString("account", account).commit();
                                        settings.edit().putString("token", jsonObj.getString("token")).commit();

                                        // This task's activity is not finished here, so it stays
                                        // beneath MainActivity2.
                                        Intent intent = new Intent(context, MainActivity2.class);
                                        context.startActivity(intent);

                                    } catch (Exception e) {
                                        Toast.makeText(context, "登陸失敗", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.show();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                    // The session is closed after every reply, whether or not it parsed, so each
                    // task sends one request.
                    manager.closeSession();
                }
            });
        } else {
            dialog.dismiss();
            builder.setTitle("提示：");
            builder.setMessage("伺服器連接失敗，請稍後重試");
            // Confirming the connection-failure dialog only closes it; retrying needs a new task.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }
}
