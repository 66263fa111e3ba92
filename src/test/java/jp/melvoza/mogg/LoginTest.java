/*
 * Signs in, opens sessions and logs out on the game screen, driving MainActivity through AppDriver
 * and checking what lands in PreferenceUtil, MelvozaUserData, Solvoria's OAuth state and the
 * PushStub records. setUp clears the push client's static state by reflection, then reaches the
 * game screen with a non-first boot, so every test starts on MainActivity with its WebView bound
 * in the fields. loginAs and AppDriver.openGameSession put a user in place; StubServer.reset()
 * afterwards makes the servers forget earlier tokens and sessions, which is how tests force a
 * lapsed login. Some tests carry on through logout and a new splash launch to show the app reaches
 * the game screen again.
 */
package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvoria.android.sdk.common.LoginDialogFragment;
import com.solvoria.android.sdk.common.Solvoria;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.melvoza.game.android.ahg.activity.SideBarView;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.mogg.activity.MainActivity;
import jp.melvoza.mogg.activity.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.PushStub;
import stubserver.SignInStub;
import stubserver.StubServer;

/** Login, session and logout on the game screen, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The URL the game WebView loads at start, after a login and after a cancelled or failed one.
     */
    private static final String START = StubServer.BASE_URL + "/top";

    @Rule
    public final AppDriver driver = new AppDriver();
    private MainActivity game;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // each test is a new start of the app: the push client's per-process state starts over
        for (String flag : new String[] {"isSetUserId", "isRegisterClient"}) {
            // GpNotiApi's static flags isSetUserId and isRegisterClient survive between tests in
            // one process; left true, a test would skip the registration it expects to see.
            Field f = GpNotiApi.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // GpNoti's singleton keeps a context and a user id; clearing both makes it look as it
        // would in a newly started process.
        Field context = GpNoti.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(GpNoti.getInstance(), null);
        GpNoti.getInstance().setUserId(null);
        // not the first boot: the splash runs its login check
        PreferenceUtil.setIsFirstBoot(false, driver.app);
        // startToGame runs the splash, including its login check, and returns the game screen it
        // opened.
        toGame((MainActivity) driver.startToGame());
    }

    /**
     * Keeps game and web in step; called again whenever a new MainActivity replaces the old one.
     */
    private void toGame(MainActivity screen) {
        game = screen;
        web = game.findViewById(R.id.webView1);
    }

    /**
     * The WebViewClient the game installed; tests call it directly to feed URLs and auth requests
     * as if the page made them.
     */
    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private void loginAs(String user) throws Exception {
        // Login finishes asynchronously: the test waits until the user data is marked logged in
        // and the WebView is back on START.
        AppDriver.signIn(game, user);
        assertTrue(AppDriver.await(() -> MelvozaUserData.getInstance(game).getIsLogin()
                && START.equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void loginPageOpensTheLoginDialogAndTheSignedInUserIsShownAndRegisteredForPush() throws Exception {
        // The login page opens the login dialog; its URL must carry frmid=mogg.
        LoginDialogFragment dialog = AppDriver.loginDialog(game);
        assertTrue(shadowOf(dialog.getWebView()).getLastLoadedUrl().contains("frmid=mogg"));
        AppDriver.signIn(dialog, "alice");
        assertTrue(AppDriver.await(() -> START.equals(shadowOf(web).getLastLoadedUrl())));
        // After alice signs in, Solvoria reports the user id 100001, the same id the push client
        // must later carry.
        assertEquals("100001", Solvoria.oAuth().getLoginUserId());
        assertEquals("alice", MelvozaUserData.getInstance(game).getName());
        SideBarView sideBar = (SideBarView) game.getSideBar();
        assertEquals("alice", ((TextView) sideBar.getUserCell().findViewById(R.id.sidebarUserText)).getText().toString());
        // The user icon appears only after it loads, so its visibility is polled rather than
        // checked once.
        assertTrue(AppDriver.await(() -> sideBar.getUserCell().findViewById(R.id.sidebarUserIcon).getVisibility() == View.VISIBLE));
        // PushStub.clients maps each registered client to its fields; one of them must now hold
        // userId 100001.
        assertTrue(AppDriver.await(() -> PushStub.clients().values().stream().anyMatch(c -> "100001".equals(c.get("userId")))));
    }

    @Test
    public void cancelledOrChromelessLoginLogsOutAndLoadsTheStartUrl() throws Exception {
        // the site's session has ended: its login page drops the stored OAuth data
        AppDriver.openGameSession(game, "100001");
        // Resetting after the session opened makes the server forget that session, so the next
        // login page sees it as ended.
        StubServer.reset();
        DialogFragment dialog = AppDriver.loginDialog(game);
        // Opening the login page drops the stored access token and leaves the AS user id as an
        // empty string.
        assertTrue(AppDriver.await(() -> !UserUtil.isHaveAccessToken(game)));
        assertEquals("", PreferenceUtil.getAsUserId(game));
        // Cancelling the dialog sends the game back to START.
        dialog.getDialog().cancel();
        assertTrue(AppDriver.await(() -> START.equals(shadowOf(web).getLastLoadedUrl())));

        // Google sign-in needs Chrome's custom tabs, which this device lacks
        shadowOf(driver.app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        LoginDialogFragment again = AppDriver.loginDialog(game);
        // The Google login URL goes straight to the dialog's client, as if the login page had
        // navigated there.
        shadowOf(again.getWebView()).getWebViewClient().shouldOverrideUrlLoading(again.getWebView(),
                StubServer.BASE_URL + "/dauth/login/google");
        assertTrue(AppDriver.await(() -> START.equals(shadowOf(web).getLastLoadedUrl())));
        // The failed sign-in reloads START and tells the user with the Chrome-not-found toast.
        assertEquals(game.getString(R.string.messageFailedChromeNotFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionCookieGoesToTheSessionApiAndItsOAuthDataToPurchase() throws Exception {
        // openGameSession returns the session value, which the app stores as the OAuth id.
        String session = AppDriver.openGameSession(game, "100001");
        assertEquals(session, PreferenceUtil.getOAuthId(game));
        // StubServer.tokenUser maps the stored access token back to the user it was issued for.
        assertEquals("100001", StubServer.tokenUser(PreferenceUtil.getAccessToken(game)));
        assertEquals("AS100001", PreferenceUtil.getAsId(game));
        assertEquals("100001", PreferenceUtil.getAsUserId(game));
        // The stored expiry must lie in the future, so the session counts as live.
        assertTrue(PreferenceUtil.getExpireDate(game) > System.currentTimeMillis());

        // a coin page asks for the balance: purchase runs with the stored token
        AHGPurchase.setRsaPublicKeyForTEST("test-signature");
        // A native-bridge URL with JSON asks for the balance with callback id 7; the client
        // intercepts it instead of loading it.
        client().shouldOverrideUrlLoading(web, "native-bridge://{\"method\":\"getBalanceData\",\"params\":{\"callbackId\":7}}");
        // openNext opens the activity that the bridge call started, which runs the purchase side.
        driver.openNext(game);
        // The answer comes back as a javascript: URL calling nativeBridge.executeCallback with
        // JSON holding balance 0 and the callback id 7; the regex escapes the brackets and braces.
        assertTrue(AppDriver.await(() -> shadowOf(web).getLastLoadedUrl().matches(
                "javascript:nativeBridge.executeCallback\\(\\{.*\"balance\":0.*\\},7\\)")));

        // no Basic auth in the settings: the WebView gives no credentials
        List<String> answers = new ArrayList<>();
        // The handler records every proceed call; an empty list afterwards means the client never
        // supplied credentials.
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }
        }, "127.0.0.1", "*");
        assertEquals(List.of(), answers);
    }

    @Test
    public void logoutFromTheSidebarAndTheOptionsMenuClearsTheSession() throws Exception {
        // Logs alice in, then opens a game session for the same user 100001.
        loginAs("alice");
        AppDriver.openGameSession(game, "100001");
        SideBarView sideBar = (SideBarView) game.getSideBar();
        // The logout button lives in the sidebar's debug cell.
        sideBar.getDebugCell().findViewById(R.id.sidebarLogoutButton).performClick();
        // Logging out finishes the game screen, and the toast confirms it.
        assertTrue(AppDriver.await(game::isFinishing));
        assertEquals("ログアウトしました.", ShadowToast.getTextOfLatestToast());
        // Both the stored OAuth id and the login flag must be gone.
        assertFalse(UserUtil.isHaveOAuthId(game) || MelvozaUserData.getInstance(game).getIsLogin());
        assertNull(Solvoria.oAuth().getLoginUserId());

        // back to the launcher screen, which leads to the game screen again
        Activity splash = driver.openNext(game);
        // The game screen hands over to the splash, not straight to a new game screen.
        assertEquals(SplashActivity.class, splash.getClass());
        driver.followSplash(splash);
        // Opens the game screen the splash started and rebinds game and web to it before the
        // second logout.
        toGame((MainActivity) driver.open(driver.started));
        AppDriver.openGameSession(game, "100002");
        // The options menu is filled into a RoboMenu, and the logout item is chosen by its title,
        // since no item id is referenced.
        RoboMenu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("ログアウト".equals(menu.getItem(i).getTitle().toString())) {
                game.onOptionsItemSelected(menu.getItem(i));
            }
        }
        assertTrue(AppDriver.await(game::isFinishing));
        // Menu logout shows a different toast from the sidebar one.
        assertEquals(game.getString(R.string.forDebugLogoutSuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(UserUtil.isHaveAccessToken(game) || MelvozaUserData.getInstance(game).getIsLogin());
    }

    @Test
    public void splashLoginCheckLogsOutAFailedLoginAndStopsOnAnAnswerBelow400() throws Exception {
        loginAs("alice");
        // Destroying every activity makes the next launch a fresh start of the app.
        driver.destroyAll();
        // the sign-in server no longer knows the token: the check fails with 401, the user is logged out
        StubServer.reset();
        Activity splash = driver.launch();
        driver.followSplash(splash);
        // A failed login check does not stop the app: the splash still starts the game screen,
        // with the user logged out.
        assertEquals(MainActivity.class.getName(), driver.started.getComponent().getClassName());
        assertFalse(MelvozaUserData.getInstance(splash).getIsLogin());
        assertNull(Solvoria.oAuth().getLoginUserId());

        // a server that answers, but not the user (200, a maintenance page): the app stops
        SignInStub.setMaintenance(true);
        splash = driver.launch();
        driver.followSplash(splash);
        assertTrue(splash.isFinishing());
        // driver.started stays null because the splash started no activity before it finished.
        assertNull(driver.started);
        assertEquals(splash.getString(R.string.messageFailedOtherError), ShadowToast.getTextOfLatestToast());
    }
}
