/*
 * Checks signing in and out against the graph server. The system properties signin.account and
 * signin.answer steer the sign-in. The tests look at the toast that ends an attempt, the account
 * and token kept by AccountManager under the app's account and token types, and the user's id and
 * name. They also cover restoring a stored login, logging out, and the Add account path answering
 * the account manager and closing. Finally they check that AccountAuthenticator.getAuthToken
 * answers with a cached token or an intent to sign in.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.com.atlascopco.Util.AccountAuthenticator;
import android.com.atlascopco.activity.AuthActivity;
import android.com.atlascopco.activity.MainActivity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sign-in through the sign-in client and the system's "add account", and the authenticator. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(app);

    /**
     * System properties are shared by the whole JVM, so clearing the two sign-in settings here
     * keeps one test's account or answer from steering the next.
     */
    @After
    public void stopServers() {
        AppRunner.server("GraphServer", false);
        AppRunner.server("RegionsServer", false);
        System.clearProperty("signin.account");
        System.clearProperty("signin.answer");
    }

    /**
     * Starts the graph server and sets only the sign-in settings that are given. It then reaches
     * the home screen and taps Sign in twice. The first toast marks the end of the attempt,
     * whatever its outcome.
     */
    private AppRunner signIn(String account, String answer) {
        AppRunner.server("GraphServer", true);
        if (account != null) System.setProperty("signin.account", account);
        if (answer != null) System.setProperty("signin.answer", answer);
        AppRunner runner = HomeTest.startToHome(app);
        runner.act("Sign in"); // the first call makes the client and looks for a stored login
        runner.act("Sign in");
        AppRunner.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        return runner;
    }

    /**
     * Requires exactly one stored account of the app's type with the given name, and returns its
     * cached token, or null if none is cached.
     */
    private String storedToken(String name) {
        Account[] stored = accounts.getAccountsByType(Config.ACCOUNT_TYPE);
        assertEquals(1, stored.length);
        assertEquals(name, stored[0].name);
        return accounts.peekAuthToken(stored[0], Config.TOKEN_TYPE);
    }

    @Test
    public void signingInStoresTheAccountWithItsTokenAndGreetsByTheGraphName() {
        signIn("ann@example.com", null);
        assertEquals("Success Login: Ann Example", ShadowToast.getTextOfLatestToast());
        assertNotNull(storedToken("ann@example.com"));
        // The id comes from the graph server's answer for this account.
        assertEquals("5a1e0d6c-1b3f-4e21-9d0a-000000000001", app.getMsalUser().getMsalId());
    }

    @Test
    public void aCancelOrAnErrorReachesTheListenersAsAMessage() {
        signIn("ann@example.com", "cancel");
        assertEquals("User cancelled login.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts.getAccountsByType(Config.ACCOUNT_TYPE).length);
    }

    @Test
    public void anAccountUnknownToGraphIsNoLogin() {
        signIn("nobody@example.com", null);
        // An account the graph server does not know ends in an error toast, no stored account and
        // an empty id.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("AuthFailureError"));
        assertEquals(0, accounts.getAccountsByType(Config.ACCOUNT_TYPE).length);
        assertEquals("", app.getMsalUser().getMsalId());
    }

    @Test
    public void aStoredLoginIsRestoredAndLogoutRemovesIt() {
        signIn("ann@example.com", null);
        // Only the in-memory user is logged out, so getExistingLogin must bring the login back
        // from what is stored. That finishes later, hence the wait.
        app.getMsalUser().logout();
        app.getExistingLogin(app);
        AppRunner.waitUntil(() -> app.getMsalUser().isLogin());
        assertEquals("Ann Example", app.getMsalUser().getUsername());

        // logoutMsal clears both the account manager's entry and the sign-in client's accounts.
        app.logoutMsal();
        assertEquals(0, accounts.getAccountsByType(Config.ACCOUNT_TYPE).length);
        assertEquals(0, app.getSampleApp().getAccounts().size());
    }

    @Test
    public void addAccountSignsInOnItsScreenThenAnswersTheSystemAndCloses() {
        AppRunner.server("GraphServer", true);
        System.setProperty("signin.account", "bo@example.com");
        AppRunner runner = HomeTest.startToHome(app);
        // The cancel answer is set once home is shown. The first Add account then ends with the
        // cancel code in the answer bundle and stores no account.
        System.setProperty("signin.answer", "cancel");
        assertTrue(runner.act("Add account") instanceof MainActivity);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, runner.accountAnswer.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0, accounts.getAccountsByType(Config.ACCOUNT_TYPE).length);

        System.clearProperty("signin.answer");
        assertTrue(runner.act("Add account") instanceof MainActivity);
        // With no answer setting, the flow succeeds and the answer carries the account's name, its
        // type and the same token stored for it.
        assertEquals("bo@example.com", runner.accountAnswer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(Config.ACCOUNT_TYPE, runner.accountAnswer.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(runner.accountAnswer.getString(AccountManager.KEY_AUTHTOKEN), storedToken("bo@example.com"));

        // The sign-in screen ends with no result intent: nothing is added.
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class, new Intent()).setup().get();
        // The request that AuthActivity started for a result is answered with RESULT_CANCELED and
        // no data. The screen then finishes with that same code.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void getAuthTokenAnswersTheCachedTokenElseAnIntentToSignIn() {
        Account account = new Account("ann@example.com", Config.ACCOUNT_TYPE);
        accounts.addAccountExplicitly(account, null, null);
        AccountAuthenticator authenticator = new AccountAuthenticator(app);

        // With no token cached, the authenticator answers with an intent to AuthActivity that
        // names the account. Once a token is set, it answers with that token and the account name.
        Bundle none = authenticator.getAuthToken(null, account, Config.TOKEN_TYPE, null);
        Intent signIn = none.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("ann@example.com", signIn.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        accounts.setAuthToken(account, Config.TOKEN_TYPE, "token-1");
        Bundle cached = authenticator.getAuthToken(null, account, Config.TOKEN_TYPE, null);
        assertEquals("token-1", cached.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ann@example.com", cached.getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
