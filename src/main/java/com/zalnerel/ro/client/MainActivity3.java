/*
 * Launch screen that fetches server settings, makes sure the on-demand Play asset pack is present,
 * and then opens MainActivity2. A background thread requests a JSON config, stores "serverIp",
 * "vc", "updateGame" and "ir" in the "Constants" preferences, and sets AppConfig.GAMEHOST. If
 * anything fails it falls back to the stored address instead. That thread then waits for the
 * progress bar to reach 99 percent before it starts MainActivity2. Meanwhile the UI thread starts
 * the bar after 100 ms and begins the network and asset-pack checks after 500 ms. Download
 * progress arrives through assetPackStateUpdateListener, and completion saves the pack path as
 * "assetsPath".
 */
package com.zalnerel.ro.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.zalnerel.AppConfig;
import com.zalnerel.googleplay.utils.HttpConnect;
import com.zalnerel.ui.HorizontalProgressView;
import com.zalnerel.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MainActivity3 extends AppCompatActivity {

    private AssetPackManager assetPackManager;
    private Context ctx = this;
    /**
     * Set as soon as the cellular-data confirmation is requested, so the dialog is asked for at
     * most once per activity instance.
     */
    private boolean waitForWifiConfirmationShown = false;
    private AssetPackState assetPackState;
    private final String onDemandAssetPack = "on_demand_asset_pack";
    /**
     * One-shot guard: initClickedAssetPack does its work only on its first call.
     */
    private boolean isOnDemand = true;
    private final String TAG = "kofuitest";
    /**
     * Written only by getPackStates, from a pack that reports WAITING_FOR_WIFI.
     */
    private long totalSizeToDownloadInBytes = 0;
    private HorizontalProgressView horizontalProgressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The return value is ignored. On API 23 and later this requests both storage permissions
        // when write access is not yet granted.
        isPermissionGranted();
        horizontalProgressBar = findViewById(R.id.progressBar);
        final SharedPreferences constantsSp = getSharedPreferences("Constants", MODE_MULTI_PROCESS);

        // The config request and the wait loop run off the main thread, so the UI stays responsive
        // while the splash progresses.
        new Thread() {
            @Override
            public void run() {
                String versionName = "1";
                try {
                    PackageManager pm = ctx.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                    versionName = packageInfo.versionName;
                    HttpConnect httpconnect = new HttpConnect();
                    // versionName keeps "1" only until getPackageInfo returns. If that call
                    // throws, the catch runs and no request is made at all.
                    String url = "http://config.example:9090/g/server/sdt.json?pkg="+ctx.getPackageName()+ "&clientVcName=" + versionName;
                    httpconnect.setUrl(url);
                    String serverIpStr = httpconnect.getResponseAsString(5000,5000,true);
                    // The response must contain "url", "version" and "ir". A missing key throws,
                    // which skips the commit and uses the fallback host.
                    JSONObject jsonObject = new JSONObject(serverIpStr);
                    String serverIp = jsonObject.getString("url");
                    String versionCode = jsonObject.getString("version");
                    String isTest = jsonObject.getString("ir");
                    SharedPreferences.Editor sp = constantsSp.edit();
                    sp.putString("serverIp", serverIp);
                    String localVersionCode = constantsSp.getString("vc", "");
                    // A first run, where "vc" defaults to "", also counts as a change. This raises
                    // "updateGame" so that MainActivity2 clears the WebView cache once.
                    if(!localVersionCode.equals(versionCode)){
                        sp.putString("vc", versionCode);
                        sp.putBoolean("updateGame", true);
                    }
                    // Only the exact string "1" stores true; any other value stores false.
                    if("1".equals(isTest)){
                        sp.putBoolean("ir", true);
                    }else{
                        sp.putBoolean("ir", false);
                    }
                    sp.commit();
                    // Assigned after the commit, so AppConfig.GAMEHOST and the stored "serverIp"
                    // agree before MainActivity2 reads them.
                    AppConfig.GAMEHOST = serverIp;
                } catch (Exception e) {
                    // Any exception in the block above leads here, and the last successfully
                    // stored address is reused, or the literal default when none was ever stored.
                    AppConfig.GAMEHOST = constantsSp.getString("serverIp", "203.0.113.10");
                }
                // Polls every 100 ms, so MainActivity2 opens only once the bar shows at least 99
                // percent, however quickly the config request finished. If the percent never
                // reaches 99, this thread keeps waiting and the next screen never opens.
                while ((horizontalProgressBar.getPercent() < 99)){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The context is started directly from the background thread, and this activity
                // finishes so Back cannot return to the splash.
                Intent mainIntent = new Intent(ctx, MainActivity2.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(mainIntent);
                ((MainActivity3)ctx).finish();
            }
        }.start();

        // The Handler is created on the main thread during onCreate, so both delayed runnables run
        // on the UI thread, at 100 ms and 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                horizontalProgressBar.start();
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initAssetPackManager();
            }
        }, 500);
    }
    private long clickTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Same double-press rule as in MainActivity2: a press within 2000 ms of the prompt kills the
     * process.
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
     * Called once, from onCreate. With a connection it creates the manager lazily and moves on to
     * registerListener. Without one it only shows a message and a toast, and nothing here checks
     * again.
     */
    private void initAssetPackManager() {
        updateInfo("開始檢測網路是否通暢...");
        horizontalProgressBar.pause(500);
        boolean isInternetConnected = ToastUtil.isInternetConnected(getApplicationContext());
        if (isInternetConnected) {
            horizontalProgressBar.resume();
            if (assetPackManager == null) {
                assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());
            }
            registerListener();
        } else {
            updateInfo("網路無法連通");
            ToastUtil.showToast(ctx,"Please Connect to Internet");
        }
    }

    /**
     * RESULT_OK goes back to registerListener so the fetch is attempted. RESULT_CANCELED only
     * tells the user to connect to WiFi.
     */
    private void showWifiConfirmationDialog() {
        if (!waitForWifiConfirmationShown) {
            assetPackManager.showCellularDataConfirmation(this).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    if (integer == RESULT_OK) {
                        Log.d(TAG, "Confirmation dialog has been accepted.");
                        registerListener();
                    } else if (integer == RESULT_CANCELED) {
                        Log.d(TAG, "Confirmation dialog has been denied by the user.");
                        ToastUtil.showToast(ctx,"請連接WIFI下載資源包");
                        updateInfo("請連接WIFI下載資源包");
                    }
                }
            });
            waitForWifiConfirmationShown = true;
        }
    }

    /**
     * Despite its name, this is the check-or-download step. If the pack has no location yet, it
     * attaches the state listener and calls fetch. Otherwise it resumes the bar and continues to
     * initClickedAssetPack.
     */
    private void registerListener() {
        horizontalProgressBar.pause(500);
        updateInfo("開始檢查資源包是否完整...");
        // An empty asset name gives the pack's assets path followed by "/". null means the pack is
        // not available on the device.
        String absolutePackPath = getAbsoluteAssetPath(onDemandAssetPack, "");
        if (absolutePackPath == null) {
            updateInfo("發現資源包，開始更新...");
            assetPackManager.registerListener(assetPackStateUpdateListener);
            List<String> assetPackNames = new ArrayList<>();
            assetPackNames.add(onDemandAssetPack);
            assetPackManager.fetch(assetPackNames);
        }else{
            updateInfo("加載中...");
            horizontalProgressBar.resume();
            initClickedAssetPack();
        }
    }
    /**
     * If the pack is present, its path (assets path plus "/") is saved under "assetsPath" for
     * later use. If it is still missing, the pack states are queried instead.
     */
    private void initOnDemand(){
        updateInfo("加載中...");
        String absolutePackPath = getAbsoluteAssetPath(onDemandAssetPack, "");
        if (absolutePackPath == null) {
            getPackStates(onDemandAssetPack);
        } else {
            SharedPreferences sp =   getSharedPreferences("Constants", MODE_MULTI_PROCESS);
            sp.edit().putString("assetsPath", absolutePackPath).commit();
        }
    }

    private void initClickedAssetPack() {
        if (isOnDemand) {
            isOnDemand = false;
            initOnDemand();
        }
    }
    /**
     * Only the WAITING_FOR_WIFI status with a positive size leads to further action; every other
     * status is just logged. Integer division truncates: 157286400 bytes gives 150 MB and shows
     * the dialog, while 157286399 gives 149 and fetches directly. Exceptions, including a failed
     * task from getResult, are caught and logged under "AE".
     */
    private void getPackStates(String assetPackName) {
        assetPackManager.getPackStates(Collections.singletonList(assetPackName))
                .addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                    @Override
                    public void onComplete(Task<AssetPackStates> task) {
                        try {
                            AssetPackStates assetPackStates = task.getResult();
                            assetPackState = assetPackStates.packStates().get(assetPackName);
                            if (assetPackState != null) {
                                if (assetPackState.status() == AssetPackStatus.WAITING_FOR_WIFI) {
                                    totalSizeToDownloadInBytes = assetPackState.totalBytesToDownload();
                                    if (totalSizeToDownloadInBytes > 0) {
                                        long assetPackSizeInMB = totalSizeToDownloadInBytes / 1048576; // 1MB = 1048576 bytes
                                        if (assetPackSizeInMB >= 150) {
                                            showWifiConfirmationDialog();
                                        } else {
                                            registerListener();
                                        }
                                    }
                                }
                                Log.d(TAG, "status: " + assetPackState.status() + ", name: " + assetPackState.name() + ", errorCode: " + assetPackState.errorCode() + ", bytesDownloaded: " + assetPackState.bytesDownloaded() + ", totalBytesToDownload: " + assetPackState.totalBytesToDownload() + ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());
                            }
                        }catch (Exception e){
                            Log.d("AE", String.valueOf(e.getMessage()));
                        }
                    }
                });
    }
    /**
     * Returns null whenever the manager has no location for the pack, which callers treat as "not
     * downloaded".
     */
    private String getAbsoluteAssetPath(String assetPackName, String assetName) {
        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(assetPackName);
        return assetPackLocation == null ? null :
                assetPackLocation.assetsPath() + "/" + assetName;
    }


    /**
     * Registered only when a fetch starts. COMPLETED resumes the bar and calls
     * initClickedAssetPack, which does its work only the first time. FAILED logs the error code,
     * CANCELED does nothing, and WAITING_FOR_WIFI asks for cellular confirmation at most once.
     */
    AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState assetPackState) {
            switch (assetPackState.status()) {
                case AssetPackStatus.PENDING:
                    Log.i(TAG, "Pending");
                    break;
                case AssetPackStatus.DOWNLOADING:
                    long downloadStartedSize = assetPackState.bytesDownloaded();
                    long totalSizeToDownload = assetPackState.totalBytesToDownload();
                    // Uses double arithmetic, so a zero total gives NaN or Infinity instead of
                    // throwing. Example: 25 MB out of 100 MB logs 25.00.
                    double percent = 100.0 * downloadStartedSize / totalSizeToDownload;
                    // The on-screen sizes use decimal megabytes: 52428800 bytes shows as 52.43M.
                    updateInfo("發現資源包，開始更新"+ String.format("(%.2fM/%.2fM)",(double)downloadStartedSize/1000/1000,(double)totalSizeToDownload/1000/1000));
                    Log.i(TAG, "PercentDone=" + String.format("%.2f", percent));
                    break;
                case AssetPackStatus.TRANSFERRING:
                    break;
                case AssetPackStatus.COMPLETED:
                    updateInfo("資源包更新完成");
                    horizontalProgressBar.resume();
                    initClickedAssetPack();
                    break;
                case AssetPackStatus.FAILED:
                    Log.e(TAG, String.valueOf(assetPackState.errorCode()));

                    break;
                case AssetPackStatus.CANCELED:

                    break;
                case AssetPackStatus.WAITING_FOR_WIFI:
                    showWifiConfirmationDialog();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is only created once the network check has passed
        if (assetPackManager != null) {
            assetPackManager.unregisterListener(assetPackStateUpdateListener);
        }
    }
    /**
     * Callable from any thread, because the text change is posted to the UI thread. The TextView
     * is looked up again on every call.
     */
    public void updateInfo(final String str){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView infoTv = findViewById(R.id.infoTv);
                infoTv.setText(str);
            }
        });
    }
    private final int REQUEST_WRITE_PERMISSION = 111;
    /**
     * Returns true in every case; whether the user grants the request is not checked here.
     */
    private Boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, REQUEST_WRITE_PERMISSION);
            }
        }
        return true;
    }

}
