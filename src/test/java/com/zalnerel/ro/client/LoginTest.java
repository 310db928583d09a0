/*
 * Robolectric tests of the login screens: guest login, the account forms in LoginActivity2 and
 * LoginActivity3, Google sign-in and the test order button. Each test acts on the views and waits
 * through runUntil for the next activity or a toast. It then checks the account, password and
 * token saved in the Constants preferences.
 */
package com.zalnerel.ro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    private LoginActivity login;

    @Before
    public void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types into both fields and clicks login; it works on any activity whose layout has these
     * ids.
     */
    private static void fillForm(Activity form, String account, String password) {
        ((EditText) form.findViewById(R.id.accountInputText)).setText(account);
        ((EditText) form.findViewById(R.id.passwordInputText)).setText(password);
        form.findViewById(R.id.loginBtn).performClick();
    }

    /** The button inside SignInButton, which takes the user's click. */
    private View signInButton() {
        return ((ViewGroup) login.findViewById(R.id.googleBtn)).getChildAt(0);
    }

    private static void toastShown(String text) throws InterruptedException {
        // Waits until the most recent toast's text equals the given text; earlier toasts are not
        // checked.
        runUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestLoginMakesAnAccountAndOpensGame() throws Exception {
        login.findViewById(R.id.guestBtn).performClick();

        started(MainActivity2.class);
        // A guest account is five ASCII letters followed by five digits, for example abcdE01234.
        assertTrue(constants().getString("account", "").matches("[a-zA-Z]{5}[0-9]{5}"));
        // The guest password is 32 lowercase hex digits.
        assertTrue(constants().getString("password", "").matches("[0-9a-f]{32}"));
    }

    @Test
    public void guestLoginWithGameServerDownSaysSo() throws Exception {
        // The guest request cannot connect, so the toast should show the CONNECT_FAILED text and
        // nothing should be saved.
        StubServers.stopGameServer();
        try {
            login.findViewById(R.id.guestBtn).performClick();
            toastShown("伺服器連接失敗，請稍後重試");
        } finally {
            // Restarted in finally so a failed wait does not leave the server down for later
            // tests.
            StubServers.startGameServer();
        }
        assertFalse(constants().contains("account"));
    }

    @Test
    public void accountLoginOpensFormAndLogsIn() throws Exception {
        login.findViewById(R.id.platBtn).performClick();
        // Robolectric only records started activities, so the form is built from the captured
        // intent.
        Intent formIntent = started(LoginActivity2.class);
        assertTrue(login.isFinishing());
        LoginActivity2 form = Robolectric.buildActivity(LoginActivity2.class, formIntent).setup().get();

        // A valid account and password log in, and both are stored exactly as typed.
        fillForm(form, "player.one@mail", "secret");
        started(MainActivity2.class);
        assertEquals("player.one@mail", constants().getString("account", null));
        assertEquals("secret", constants().getString("password", null));

        // The same form can log in again; with a wrong password, the server's message appears as a
        // toast.
        fillForm(form, "player.one@mail", "wrong");
        toastShown("密碼錯誤");

        form.findViewById(R.id.backBtn).performClick();
        started(LoginActivity.class);
        assertTrue(form.isFinishing());
    }

    @Test
    public void accountFormRejectsShortOrOddAccounts() throws Exception {
        LoginActivity2 form = Robolectric.buildActivity(LoginActivity2.class).setup().get();
        // abcde has five characters and is refused for length; abc#def has seven but contains #,
        // so it is refused for its characters.
        fillForm(form, "abcde", "secret");
        toastShown("賬號長度必須大於6位");
        fillForm(form, "abc#def", "secret");
        toastShown("賬號只能由數字、字母、'@'、'.'組成");
        // Neither refusal saves an account.
        assertFalse(constants().contains("account"));
    }

    @Test
    public void googleSignInLogsInWithTheIdToken() throws Exception {
        // The click starts the sign-in activity for a result, and the test supplies that result
        // itself.
        signInButton().performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());

        // A successful result carrying an id token.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-1"));
        started(MainActivity2.class);
        // Google accounts are saved as GoogleLogin plus the package name, with the id token as the
        // password.
        assertEquals("GoogleLogin" + login.getPackageName(), constants().getString("account", null));
        assertEquals("id-token-1", constants().getString("password", null));
    }

    @Test
    public void cancelledGoogleSignInIsLogged() throws Exception {
        signInButton().performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();

        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        // A cancelled sign-in is only logged, under tag TAG with the cancel status code, and no
        // account is saved.
        assertEquals("signInResult:failed code=" + GoogleSignIn.SIGN_IN_CANCELLED, ShadowLog.getLogsForTag("TAG").get(0).msg);
        assertFalse(constants().contains("account"));
    }

    @Test
    public void loginActivity3StoresAccountAndToken() throws Exception {
        LoginActivity3 form = Robolectric.buildActivity(LoginActivity3.class).setup().get();
        // LoginActivity3 applies the same length rule.
        fillForm(form, "abcde", "secret");
        toastShown("賬號長度必須大於6位");

        fillForm(form, "player3", "secret");
        started(MainActivity2.class);
        assertEquals("player3", constants().getString("account", null));
        // The token is the name-based UUID of the account's UTF-8 bytes, so the same account
        // always gets the same token.
        assertEquals(UUID.nameUUIDFromBytes("player3".getBytes("UTF-8")).toString(), constants().getString("token", null));
        assertTrue(form.isFinishing());
    }

    @Test
    public void testOrderButtonSendsTheFixedTokenOrder() throws Exception {
        StubServers.ORDERS.clear();
        // A game screen is set up before the test order button is clicked.
        Robolectric.buildActivity(MainActivity2.class).setup();
        login.findViewById(R.id.testLoginButton).performClick();

        // The order is recorded under the fixed key xxxxxx, and its productId is 2.
        runUntil("the test order", () -> StubServers.ORDERS.containsKey("xxxxxx"));
        assertEquals("2", new JSONObject(StubServers.ORDERS.get("xxxxxx")).getString("productId"));
    }
}
