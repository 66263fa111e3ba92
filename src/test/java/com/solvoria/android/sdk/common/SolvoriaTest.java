/*
 * Drives the Solvoria login SDK under Robolectric against StubServer. Each test opens the login
 * dialog on a new FragmentActivity and plays the sign-in page's part by calling the authorize URL
 * directly. It then hands the redirect it gets to the dialog's WebViewClient as if the page had
 * loaded it. Outcome records whichever callback fires and lets the test wait for it. setUp starts
 * the server and creates Solvoria before building the activity, and tearDown destroys the activity
 * first and then Solvoria.
 */
package com.solvoria.android.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.QueryParser;
import com.solvoria.android.sdk.common.util.SecureStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import jp.melvoza.mogg.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The login SDK's login, logout and return from the browser, against the stand-in sign-in server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class SolvoriaTest {

    /** Records one outcome of a Solvoria.Callback or AsyncResponseListener. */
    static class Outcome<T> implements Solvoria.Callback<T>, AsyncResponseListener {
        T result;
        Exception error;
        /**
         * Every callback sets this flag, so await ends on a success and on a failure alike.
         */
        boolean done;

        @Override
        public void onSuccess(T r) {
            result = r;
            done = true;
        }

        @Override
        public void onFailure(SolvoriaException e) {
            error = e;
            done = true;
        }

        /**
         * The HTTP listener's success goes through the typed onSuccess. The unchecked cast holds
         * only because the test picks T to match the answer, for example GraphObject for graphMe.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object r, Response response) {
            onSuccess((T) r);
        }

        @Override
        public void onFailure(HttpRequestException e) {
            error = e;
            done = true;
        }

        /**
         * Fails with "no outcome" when AppDriver.await reports that done never became true. It
         * returns this, so a test can read .result or .error directly.
         */
        Outcome<T> await() {
            assertTrue("no outcome", AppDriver.await(() -> done));
            return this;
        }
    }

    private Application app;
    private ActivityController<FragmentActivity> controller;
    /**
     * Taken from the current activity. After controller.recreate it has to be fetched again,
     * because the old manager belonged to the destroyed activity.
     */
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Solvoria exists before the activity does; openLogin later hands it that activity's
        // FragmentManager.
        Solvoria.create(app);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fm = controller.get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        controller.destroy();
        Solvoria.destroy();
    }

    private Outcome<Result> openLogin() {
        Outcome<Result> login = new Outcome<Result>();
        // frm_id is an extra parameter that has to reach the authorize URL, as the first test
        // checks with frm_id=42. Idling the main looper runs the posted fragment transaction, so
        // the dialog and its WebView exist when this method returns.
        Solvoria.oAuth().addParameter(Collections.singletonMap("frm_id", "42")).login(fm, login);
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private WebView dialogWebView() {
        // The SDK adds its LoginDialogFragment under "dialog_tag". The fragment is gone once the
        // login completes, which the first test checks.
        return ((LoginDialogFragment) fm.findFragmentByTag("dialog_tag")).getWebView();
    }

    /** The sign-in page's part: the form sent to authorize; returns the server's redirect. */
    private static String authorize(String authorizeUrl, String extra) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl + extra).openConnection();
        // Redirects are not followed here. The 302's Location is the URL that carries the token or
        // the error, and the caller hands it to the WebView.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Logs in through the dialog; returns the redirect URL that carried the token. */
    private String loginAs(String user, Outcome<Result> login) throws Exception {
        WebView web = dialogWebView();
        // The dialog's last loaded URL is the authorize URL the SDK built. Appending &user=alice
        // to it, for example, yields a redirect whose query holds access_token.
        String redirect = authorize(shadowOf(web).getLastLoadedUrl(), "&user=" + user);
        // onPageStarted is where the dialog notices the redirect URL and fires the login callback
        // that login.await waits for.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        login.await();
        return redirect;
    }

    private static int graphMeStatus(String accessToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE_URL + "/graph/me").openConnection();
        // The server answers 200 while the token is live and 401 once logout has ended it, as the
        // logout test shows.
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        return c.getResponseCode();
    }

    @Test
    public void loginStoresTheEncryptedTokenAndTheServersUserId() throws Exception {
        Outcome<Result> login = openLogin();
        String start = shadowOf(dialogWebView()).getLastLoadedUrl();
        assertTrue(start, start.startsWith(StubServer.BASE_URL + "/dauth/authorize?"));
        assertTrue(start, start.contains("frm_id=42") && start.contains("client_id=mogg-client"));

        // The token is taken from the redirect's query so that the checks below can compare it
        // with what the SDK stored.
        String accessToken = QueryParser.parseParams(loginAs("alice", login)).get("access_token");
        assertTrue(login.result instanceof Result);
        assertNull(fm.findFragmentByTag("dialog_tag"));
        // The storage key ends with the client id. The stored text must not contain the plain
        // token, but its decrypted form must.
        String stored = SecureStore.read(app, "Solvoria_OAuthToken_mogg-client");
        assertFalse(stored.contains(accessToken));
        assertTrue(CryptoConstants.decrypt(stored).contains(accessToken));

        // the next start of the app reads the same user back
        Solvoria.destroy();
        Solvoria.create(app);
        // The user id "100001" comes from the server, not from the name alice used to sign in.
        assertEquals("100001", Solvoria.oAuth().getLoginUserId());
        Outcome<GraphObject> me = new Outcome<GraphObject>();
        // graphMe reports through Outcome as an AsyncResponseListener. The server can only answer
        // with alice if the reloaded token still works.
        Solvoria.internalApi().graphMe(me);
        assertEquals("alice", me.await().result.name);
    }

    @Test
    public void logoutClearsTokenAndUserIdAndEndsTheTokenOnTheServer() throws Exception {
        String accessToken = QueryParser.parseParams(loginAs("bob", openLogin())).get("access_token");
        // Shows the token is live before logout, so the 401 below comes from the logout.
        assertEquals(200, graphMeStatus(accessToken));

        Outcome<Void> logout = new Outcome<Void>();
        Solvoria.oAuth().logout(fm, logout);
        // A null error means logout reported success. After it, neither the user id nor the token
        // is kept.
        assertNull(logout.await().error);
        assertNull(Solvoria.oAuth().getLoginUserId());
        assertNull(Solvoria.oAuth().getOAuthToken());
        assertEquals(401, graphMeStatus(accessToken));
    }

    @Test
    public void refusedSignInFailsTheLoginAndStoresNothing() throws Exception {
        Outcome<Result> login = openLogin();
        WebView web = dialogWebView();
        // no session and no form: the server answers login_required
        String redirect = authorize(shadowOf(web).getLastLoadedUrl(), "&login=false");
        // Here the redirect goes through shouldOverrideUrlLoading rather than onPageStarted, and
        // this path must also end the login.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        assertTrue(login.await().error instanceof UnauthorizedException);
        // A refused sign-in keeps neither a token nor a user id.
        assertNull(Solvoria.oAuth().getOAuthToken());
        assertNull(Solvoria.oAuth().getLoginUserId());
    }

    @Test
    public void loginWhileADialogIsOpenConflicts() throws Exception {
        Outcome<Result> first = openLogin();
        Outcome<Result> second = openLogin();
        // The first dialog is still open, so the second login fails at once with
        // ConflictAuthorizationException.
        assertTrue(second.await().error instanceof ConflictAuthorizationException);
        // The first login stays pending, with done still false.
        assertFalse(first.done);
    }

    @Test
    public void browserReturnSetsItsCookiesAndContinuesInTheDialog() throws Exception {
        openLogin();
        String location = StubServer.BASE_URL + "/dauth/authorize?client_id=mogg-client&provider_id=google";
        String json = "{\"location\":\"" + location + "\",\"cookies\":[{\"name\":\"g_state\",\"value\":\"v1\","
                + "\"maxAge\":600,\"path\":\"/\",\"domain\":\"127.0.0.1\",\"secured\":false}]}";
        // The JSON is URL-encoded into the response parameter of the SDK's redirect URL.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.DAUTH_REDIRECT_URL + "?response=" + Uri.encode(json)));

        // True means the SDK handled the intent. It then loads location in the dialog, and the
        // cookie becomes readable for the server's /dauth/ path.
        assertTrue(Solvoria.onNewIntent(controller.get(), back));
        assertEquals(location, shadowOf(dialogWebView()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(StubServer.BASE_URL + "/dauth/").contains("g_state=v1"));
    }

    @Test
    public void registrationReturnLoadsTheSitesNextPageAfterTheScreenIsRebuiltAndNoOtherPage() throws Exception {
        openLogin();
        WebView web = dialogWebView();
        String register = Constants.MELVOZA_ACCOUNTS_REGISTER_URL + "?state=s1&registration_type=new&client_id=mogg-client";
        // The registration URL is kept out of the WebView (the method returns true), so the
        // registration goes on outside the dialog with state s1.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, register));
        controller.recreate();      // e.g. turned while the registration runs in the browser
        fm = controller.get().getSupportFragmentManager();

        String launch = StubServer.BASE_URL + "/accounts/registration/app/launch?url=";
        String next = StubServer.BASE_URL + "/frontend/accounts/profile";
        // The launch URL names the next page in its url parameter. After the rebuild, the dialog,
        // found again through the new FragmentManager, loads that page.
        assertTrue(Solvoria.onNewIntent(controller.get(), new Intent(Intent.ACTION_VIEW, Uri.parse(launch + Uri.encode(next)))));
        assertEquals(next, shadowOf(dialogWebView()).getLastLoadedUrl());
        // A second launch, here naming a page on another host, is also handled and returns true,
        // but it loads nothing.
        assertTrue(Solvoria.onNewIntent(controller.get(),
                new Intent(Intent.ACTION_VIEW, Uri.parse(launch + Uri.encode("http://other.example/profile")))));
        // The dialog's last URL is still the profile page.
        assertEquals(next, shadowOf(dialogWebView()).getLastLoadedUrl());
    }
}
