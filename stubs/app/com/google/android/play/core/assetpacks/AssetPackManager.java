/* Stand-in for Play asset delivery (not served on Maven Central): only what MainActivity3 calls. */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Packs are served from the folder named by the system property "stubs.assetpacks" (by default
 * stubs/assetpacks), one folder a pack; fetch copies a pack under the app's files folder, which
 * installs it. States reach the registered listeners on the main thread.
 */
public class AssetPackManager {

    public static final int PACK_UNAVAILABLE = -2;

    private final Context context;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<AssetPackStateUpdateListener>();
    private final Handler main = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File installed = installedDir(packName);
        return installed.isDirectory() ? new AssetPackLocation(installed.getAbsolutePath()) : null;
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<String, AssetPackState>();
        for (String name : packNames) {
            File source = sourceDir(name);
            long total = size(source);
            int status = installedDir(name).isDirectory() ? AssetPackStatus.COMPLETED
                    : source.isDirectory() ? AssetPackStatus.NOT_INSTALLED : AssetPackStatus.FAILED;
            states.put(name, new AssetPackState(name, status, status == AssetPackStatus.FAILED ? PACK_UNAVAILABLE : 0,
                    status == AssetPackStatus.COMPLETED ? total : 0, total));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        // Answers RESULT_OK at once without showing any dialog, unlike Play asset delivery, which
        // asks the user first.
        return Tasks.forResult(Activity.RESULT_OK);
    }

    public void fetch(final List<String> packNames) {
        new Thread() {
            public void run() {
                for (String name : packNames) {
                    download(name);
                }
            }
        }.start();
    }

    private void download(String name) {
        File source = sourceDir(name);
        File[] files = source.listFiles();
        if (files == null) {
            report(new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0));
            return;
        }
        long total = size(source);
        report(new AssetPackState(name, AssetPackStatus.PENDING, 0, 0, total));
        File partial = new File(installedDir(name).getPath() + ".part");
        partial.mkdirs();
        long copied = 0;
        byte[] buf = new byte[64 * 1024];
        try {
            // Only the pack folder's top-level files are copied and counted, so a subfolder makes
            // the copy fail with FAILED, while real packs can hold nested assets.
            for (File file : files) {
                try (InputStream in = Files.newInputStream(file.toPath());
                     OutputStream out = Files.newOutputStream(new File(partial, file.getName()).toPath())) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        copied += n;
                        report(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, copied, total));
                    }
                }
            }
            Files.move(partial.toPath(), installedDir(name).toPath());
            report(new AssetPackState(name, AssetPackStatus.COMPLETED, 0, total, total));
        } catch (IOException e) {
            report(new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, copied, total));
        }
    }

    private void report(final AssetPackState state) {
        main.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private File sourceDir(String name) {
        return new File(System.getProperty("stubs.assetpacks", "stubs/assetpacks"), name);
    }

    private File installedDir(String name) {
        return new File(new File(context.getFilesDir(), "assetpacks"), name);
    }

    private static long size(File dir) {
        long total = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            total += files[i].length();
        }
        return total;
    }
}
