/*
 * Robolectric tests of the pieces that the login and purchase flows are built on. They cover
 * MinaApis callback order and failure handling, the HttpConnect status check and
 * HorizontalProgressView pausing. LoginRequestTask and GooglePayAgent are also run against the
 * same test servers. runUntil and step from AppTestSupport advance the main looper while request
 * threads run in real time.
 */
package com.zalnerel.ro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.TestBilling;
import com.zalnerel.api.Callback;
import com.zalnerel.api.MinaApis;
import com.zalnerel.googleplay.utils.GooglePayAgent;
import com.zalnerel.googleplay.utils.HttpConnect;
import com.zalnerel.ui.HorizontalProgressView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.StubServers;

/** The rules that the jobs rest on, and the earlier forms of the login and purchase jobs. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest extends AppTestSupport {

    /** Records each callback, marking any that does not come on the main thread. */
    private static Callback recorder(final List<String> calls) {
        // Each callback appends its name to calls, so a test can check both order and count.
        return new Callback() {
            private void record(String call) {
                // Looper.myLooper returns the main looper only on the main thread, so any call
                // made elsewhere is marked.
                calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
            }

            @Override
            public void onPreStart() {
                record("preStart");
            }

            @Override
            public void onSuccess(String t) {
                record("success");
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                record("failure " + errorNo + " " + strMsg);
            }

            @Override
            public void onFinish() {
                record("finish");
            }
        };
    }

    @Test
    public void minaApisCallsBackInOrderOnTheMainThreadWithTheServersState() throws Exception {
        List<String> calls = new ArrayList<String>();
        // Each request records three calls, preStart, an outcome and finish, so the waits are for
        // 3 and then 6.
        MinaApis.login("rulesUser", "first", "pkg", recorder(calls));
        runUntil("the first login", () -> calls.size() == 3);
        // Same user with a different password: the server answers state 0 and a message, which
        // arrive as failure 0 followed by the text.
        MinaApis.login("rulesUser", "second", "pkg", recorder(calls));
        runUntil("the second login", () -> calls.size() == 6);

        assertEquals(List.of("preStart", "success", "finish", "preStart", "failure 0 密碼錯誤", "finish"), calls);
    }

    @Test
    public void minaApisTakesAnUnreadableReplyAsFailure() throws Exception {
        // The game server is stopped so a plain socket can take port 9123, AppConfig.GAMEPORT, on
        // the loopback address.
        StubServers.stopGameServer();
        try (ServerSocket server = new ServerSocket()) {
            // Set before bind so the bind is not refused because the port was only just released.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9123));
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    // Reading one byte waits until the request line starts arriving before any
                    // answer is sent.
                    client.getInputStream().read();
                    // One newline-terminated line that is not JSON, so the parse in MinaApis
                    // throws.
                    client.getOutputStream().write("not json\n".getBytes(StandardCharsets.UTF_8));
                    // Blocks again so the socket stays open until the client closes its session.
                    client.getInputStream().read();
                } catch (IOException ignored) {
                }
            }).start();
            List<String> calls = new ArrayList<String>();
            MinaApis.createOrder("gem1", "token-1", new java.util.HashMap<String, String>(), recorder(calls));
            runUntil("the reply", () -> calls.size() == 3);

            // An unreadable reply is reported the same way as a failed connection: state -1 and
            // CONNECT_FAILED.
            assertEquals("failure -1 " + MinaApis.CONNECT_FAILED, calls.get(1));
        } finally {
            // Restarted in finally so later tests find the game server on its port.
            StubServers.startGameServer();
        }
    }

    @Test
    public void httpConnectThrowsOnAnAnswerOtherThan200() {
        HttpConnect connect = new HttpConnect();
        connect.setUrl("http://config.example:9090/g/server/sdt.json?clientVcName=1.6");
        // Both a failed connection and a non-200 answer end in IOException, which is all the test
        // asserts.
        assertThrows(IOException.class, () -> connect.getResponseAsString(5000, 5000, true));
    }

    @Test
    public void progressStopsBelow99WhilePausedAndGoesOnWhenResumed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalProgressView bar = new HorizontalProgressView(activity);
        activity.setContentView(bar);
        // The advance runs every 30 ms of looper time and the stop is due at 500 ms, so percent
        // should settle near 16.
        bar.start();
        bar.pause(500);
        // Fifty steps cover 5000 ms of looper time, well past the stop.
        step(50);
        int paused = bar.getPercent();
        assertTrue("paused at " + paused, paused > 0 && paused < 99);

        // resume removes the stop that this pause has just posted, so the advance continues
        // without interruption.
        bar.pause(500);
        bar.resume();
        // 4000 ms of looper time covers the remaining 84 or so steps, which take about 2520 ms at
        // 30 ms each.
        step(40);
        assertTrue(bar.getPercent() >= 99);
    }

    @Test
    public void loginRequestTaskLogsInThroughTheSameServer() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the older login task directly from a LoginActivity, giving it its own progress
        // dialog.
        new LoginRequestTask(screen, "earlyUser", "secret", new ProgressDialog(screen)).execute();

        // The task answers with an alert dialog, so the test waits for one to appear.
        runUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登陸成功", shadowOf(answer).getMessage().toString());
        // The test checks for the game screen only after the positive button has been clicked.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(MainActivity2.class);
        // The token follows the same rule as in LoginActivity3: the name-based UUID of the
        // account's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("earlyUser".getBytes(StandardCharsets.UTF_8)).toString(),
                constants().getString("token", null));
    }

    @Test
    public void googlePayAgentDeliversAPaidPurchaseThroughTheSameServer() throws Exception {
        // A stored account lets MainActivity2 set up as the game screen instead of handing over to
        // login.
        constants().edit().putString("account", "abcde12345").commit();
        MainActivity2 game = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The shared agent is given the game screen, an order number and a server id before
        // paying.
        GooglePayAgent agent = GooglePayAgent.getInstance();
        agent.initialize(game);
        agent.setOrderNO("order-9");
        agent.setSid("3");
        TestBilling.setPurchasesPaid(true);
        try {
            agent.payByProductId("gem900");
            runUntil("the delivery", () -> StubServers.ORDERS.values().stream().anyMatch(o -> o.contains("gem900")));
        } finally {
            // Reset in finally so a failed wait does not leave purchases paid for later tests.
            TestBilling.setPurchasesPaid(false);
        }
        JSONObject order = new JSONObject(StubServers.ORDERS.values().stream().filter(o -> o.contains("gem900")).findFirst().get());
        // The delivered order carries the order number and server id that were set on the agent.
        assertEquals("order-9", order.getString("orderid"));
        assertEquals("3", order.getString("sid"));
        WebView page = game.findViewById(R.id.wv_webview);
        // Delivery alone does not pass the test: the page must also show the success message.
        runUntil("購買成功", () -> shadowOf(page).getLastLoadedUrl().contains("購買成功"));
    }
}
