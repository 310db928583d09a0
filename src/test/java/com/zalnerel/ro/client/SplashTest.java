/*
 * Robolectric tests of the app's opening screen, MainActivity3, against the stub config server,
 * the stub asset pack service and a shadowed network. A fresh start, a start with a stored
 * version, a start with the config server down and a start offline each check what ends up in the
 * constants() preferences and in AppConfig.GAMEHOST. The last test presses Back twice on three
 * screens and expects the process to be killed only by the second press. restoreSettings resets
 * the shared system properties and host after every test, so no test depends on the order tests
 * run in.
 */
package com.zalnerel.ro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zalnerel.AppConfig;
import com.zalnerel.ui.HorizontalProgressView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestSupport {

    /**
     * The system properties and the static AppConfig.GAMEHOST outlive a single test, so they are
     * reset here before the next test runs.
     */
    @After
    public void restoreSettings() throws Exception {
        System.clearProperty("stubs.config.version");
        System.clearProperty("stubs.config.ir");
        AppConfig.GAMEHOST = "127.0.0.1";
    }

    @Test
    public void freshStartStoresSettingsFetchesPackAndOpensGame() throws Exception {
        System.setProperty("stubs.config.version", "7");
        System.setProperty("stubs.config.ir", "1");
        // Starting from "unset" means the check on GAMEHOST below can pass only if the app wrote
        // the host itself.
        AppConfig.GAMEHOST = "unset";
        MainActivity3 activity = Robolectric.buildActivity(MainActivity3.class).setup().get();
        // The activity must ask for an external-storage permission first.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].contains("EXTERNAL_STORAGE"));

        started(MainActivity2.class);
        assertEquals("127.0.0.1", AppConfig.GAMEHOST);
        assertEquals("127.0.0.1", constants().getString("serverIp", null));
        // "7" and the stored ir of true below match the two system properties set at the start of
        // this test.
        assertEquals("7", constants().getString("vc", null));
        assertTrue(constants().getBoolean("updateGame", false));
        assertTrue(constants().getBoolean("ir", false));
        String assetsPath = constants().getString("assetsPath", null);
        // The stored assetsPath must point at a folder that holds placeholder.txt, which shows the
        // asset pack was actually copied in.
        assertTrue(assetsPath, new File(assetsPath, "placeholder.txt").isFile());
    }

    @Test
    public void sameVersionAsksForNoGameUpdate() throws Exception {
        // With a stored version of "1", updateGame must stay unwritten.
        constants().edit().putString("vc", "1").commit();
        Robolectric.buildActivity(MainActivity3.class).setup();

        started(MainActivity2.class);
        assertFalse(constants().contains("updateGame"));
        // Reading with a default of true means the test passes only if ir was stored as false, not
        // merely left absent.
        assertFalse(constants().getBoolean("ir", true));
    }

    @Test
    public void configServerDownUsesStoredServerIp() throws Exception {
        // The finally block restarts the server, so later tests find it running even when an
        // assertion here fails.
        StubServers.stopConfigServer();
        try {
            constants().edit().putString("serverIp", "localhost").commit();
            Robolectric.buildActivity(MainActivity3.class).setup();

            started(MainActivity2.class);
            assertEquals("localhost", AppConfig.GAMEHOST);
        } finally {
            StubServers.startConfigServer();
        }
    }

    @Test
    public void offlineSaysSoAndWaits() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected Wi-Fi connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity3 activity = Robolectric.buildActivity(MainActivity3.class).setup().get();

        step(60);
        assertEquals("網路無法連通", ((TextView) activity.findViewById(R.id.infoTv)).getText().toString());
        assertEquals("Please Connect to Internet", ShadowToast.getTextOfLatestToast());
        // A progress value below 99 shows that the splash never finished.
        assertTrue(((HorizontalProgressView) activity.findViewById(R.id.progressBar)).getPercent() < 99);
        // Drains every started intent. None may name a component, so no activity of the app was
        // opened.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        constants().edit().putString("account", "player1").commit();
        for (Class<? extends Activity> screen : java.util.List.of(MainActivity3.class, MainActivity2.class, LoginActivity.class)) {
            // Killed pids are recorded across screens, so the list is cleared before each screen's
            // check.
            ShadowProcess.clearKilledProcesses();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals("再按一次Back鍵退出遊戲", ShadowToast.getTextOfLatestToast());
            // The first Back press only shows the toast and leaves the process alive.
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The screen's name labels the failure so it is clear which activity did not exit.
            assertTrue(screen.getSimpleName(), ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
