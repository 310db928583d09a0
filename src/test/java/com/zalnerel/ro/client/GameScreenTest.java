/*
 * Robolectric tests of MainActivity2, the game screen. Each test starts it with a stored account
 * and drives the page's jsWebView bridge. It then checks the loaded URL, the saved preferences and
 * the orders recorded by the test game server. Purchases go through the billing test hook; the
 * tests set its paid flag and reset it after each test.
 */
package com.zalnerel.ro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.TestBilling;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends AppTestSupport {

    private MainActivity2 activity;
    private ShadowWebView page;

    @Before
    public void openGame() {
        // Clears the orders left by earlier tests so the counts below start at zero.
        StubServers.ORDERS.clear();
        // updateGame is set true so the load test can see it turn false once the cache is cleared.
        constants().edit().putString("account", "abcde12345").putString("password", "p&w=1")
                .putBoolean("updateGame", true).commit();
        activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // The shadow exposes the last URL loaded and the JavaScript interfaces added to the page.
        page = shadowOf((WebView) activity.findViewById(R.id.wv_webview));
    }

    @After
    public void leaveUnpaid() {
        TestBilling.setPurchasesPaid(false);
    }

    private JsInterface bridge() {
        return (JsInterface) page.getJavascriptInterface("jsWebView");
    }

    @Test
    public void noStoredAccountGoesToLogin() throws Exception {
        // With the preferences cleared there is no account, so the fresh activity should start
        // login and finish itself.
        constants().edit().clear().commit();
        MainActivity2 fresh = Robolectric.buildActivity(MainActivity2.class).setup().get();

        started(LoginActivity.class);
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void storedAccountLoadsGameAndClearsCacheAfterUpdate() {
        // The stored password p&w=1 appears URL-encoded: & becomes %26 and = becomes %3D.
        assertEquals("http://127.0.0.1/gd/index.html?username=abcde12345&pwd=p%26w%3D1", page.getLastLoadedUrl());
        assertTrue(page.wasClearCacheCalled());
        assertFalse(constants().getBoolean("updateGame", true));
    }

    @Test
    public void webViewsBridgeThePageAndKeepFileUrlsToThemselves() {
        MyWebView own = new MyWebView(activity);
        for (WebSettings settings : new WebSettings[] {((WebView) activity.findViewById(R.id.wv_webview)).getSettings(), own.getSettings()}) {
            assertFalse(settings.getAllowFileAccessFromFileURLs());
            assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        }
        assertTrue(shadowOf(own).getJavascriptInterface("jsWebView") instanceof JsInterface);
    }

    @Test
    public void bridgeTestCallsThePageBack() throws Exception {
        bridge().test("hello");
        // The answer reaches the page as a javascript: URL, so the test waits until that URL is
        // the last one loaded.
        runUntil("cbMessage", () -> "javascript:cbMessage('message');".equals(page.getLastLoadedUrl()));
    }

    @Test
    public void gotoLoginClearsAccountAndReturnsToLogin() throws Exception {
        bridge().gotoLogin();

        started(LoginActivity.class);
        assertEquals("", constants().getString("account", null));
        assertEquals("", constants().getString("token", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPurchaseIsDeliveredConsumedAndShown() throws Exception {
        // Purchases launched from here on come back paid.
        TestBilling.setPurchasesPaid(true);
        bridge().pay("role7", "serv2", "30", "gem60");

        runUntil("購買成功", () -> page.getLastLoadedUrl().contains("購買成功"));
        // One pay call gives exactly one delivered order.
        assertEquals(1, StubServers.ORDERS.size());
        JSONObject order = new JSONObject(StubServers.ORDERS.values().iterator().next());
        assertEquals("gem60", order.getString("productId"));
        assertEquals("role7", order.getString("roleid"));
        assertEquals("serv2", order.getString("servid"));
        assertEquals("遊戲", order.getString("appName"));

        // consumed: the same product can be bought and delivered again
        bridge().pay("role7", "serv2", "30", "gem60");
        runUntil("a second order", () -> StubServers.ORDERS.size() == 2);
    }

    @Test
    public void unpaidPurchaseDeliversNothing() throws Exception {
        // The paid flag is false here because leaveUnpaid resets it after every test.
        bridge().pay("role7", "serv2", "30", "gem120");

        // Thirty steps give three seconds of looper time for a wrong delivery to show up before
        // the test checks that none did.
        step(30);
        assertTrue(StubServers.ORDERS.isEmpty());
        assertFalse(page.getLastLoadedUrl().contains("購買"));
    }

    @Test
    public void purchaseWithGameServerDownShowsFailure() throws Exception {
        TestBilling.setPurchasesPaid(true);
        // With the game server stopped, delivery cannot connect, so the page should receive the
        // failure message.
        StubServers.stopGameServer();
        try {
            bridge().pay("role7", "serv2", "30", "gem300");
            runUntil("購買失敗", () -> page.getLastLoadedUrl().contains("購買失敗"));
        } finally {
            // Restarted in finally so later tests in the class find the server running.
            StubServers.startGameServer();
        }
        assertTrue(StubServers.ORDERS.isEmpty());
    }
}
