package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.gms.analytics.Tracker;
import com.solvoria.android.sdk.common.LoginDialogFragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.appAdForce.android.AdManager;
import jp.melvoza.game.android.ahg.activity.MainActivity;
import jp.melvoza.game.android.ahg.activity.SideBarCellView;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.GameApiStub;
import stubserver.StubServer;

/**
 * Drives the app under Robolectric as a user does: starts it from the manifest's launcher activity,
 * follows the splash until it shows something (the next screen, a dialog, its end, or the
 * first-boot wait for the browser) and opens the screen it started; plays the game site's and the
 * sign-in pages' part of a login. The device has the Play Store's billing service (the stand-in,
 * unpaid unless a test pays). Shared by the tests and the start (StartApp) as a rule: before each
 * test the stand-in servers run with nothing stored and the analytics stand-ins' records start
 * empty; after it every activity built is ended.
 */
public final class AppDriver extends ExternalResource {

    private static final String LOGIN_PAGE = StubServer.BASE_URL + "/login/";

    public final Application app = RuntimeEnvironment.getApplication();
    /** Play billing, bound where a device has the Play Store's service (it answers unpaid). */
    public final InAppBillingStandIn play = new InAppBillingStandIn(app);
    /** The activities built, last one last. */
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** What the splash started (null if nothing). */
    public Intent started;
    /** The splash did its first-boot checks and waits for the browser (see coverWithBrowser). */
    public boolean waitsForBrowser;
    /** The app had not been started before the last launch. */
    private boolean firstBoot;

    /**
     * Runs the main looper (where the app's callbacks arrive) until done, for up to 10 s; its clock
     * moves with the wait, so delayed posts and animations run as on a device.
     */
    public static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }

    public AppDriver() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), play);
    }

    @Override
    protected void before() throws IOException {
        StubServer.start();
        StubServer.reset();
        // kept per process: Fox measures until a restriction says otherwise
        FoxAnalyticsManager.disableFoxAnalyticsFunction(false);
        AdManager.SENT.clear();
        Tracker.SENT.clear();
    }

    @Override
    protected void after() {
        destroyAll();
    }

    /** The dialog in front, or null. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The volume bar of the game screen's sidebar, or null if it shows none. */
    public static SeekBar volumeBar(Activity game) {
        ViewGroup sideBar = (ViewGroup) ((MainActivity) game).getSideBar();
        for (int i = 0; i < sideBar.getChildCount(); i++) {
            View cell = sideBar.getChildAt(i);
            if (cell instanceof SideBarCellView
                    && ((SideBarCellView) cell).getCellType() == SideBarCellView.SideBarCellType.CELL_TYPE_SEEK) {
                return cell.findViewById(R.id.sidebarSoundVolumeSeekBar);
            }
        }
        return null;
    }

    /** Presses a button of the dialog in front (the dialog hands the press on through the looper). */
    public static void press(int button) {
        ((AlertDialog) shownDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity the intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** The system's part: brings up the screen that the activity started last (e.g. the purchase screen). */
    public Activity openNext(Activity from) throws ClassNotFoundException {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Taps the app's icon: the launcher activity of the manifest. */
    public Activity launch() throws ClassNotFoundException {
        firstBoot = PreferenceUtil.getIsFirstBoot(app);
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Waits until the splash starts the next screen (kept in started), finishes, shows a dialog, or
     * (first boot) has done its checks and waits for the browser that the ad SDK opens.
     */
    public boolean followSplash(Activity splash) {
        started = null;
        boolean done = await(() -> {
            if (started == null) {
                started = shadowOf(splash).getNextStartedActivity();
            }
            return started != null || splash.isFinishing() || shownDialog() != null
                    || (firstBoot && !PreferenceUtil.getIsFirstBoot(app));
        });
        waitsForBrowser = started == null && !splash.isFinishing() && shownDialog() == null && firstBoot;
        return done;
    }

    /** What a real device does next on the first boot: the browser comes over the splash. */
    public void coverWithBrowser() {
        controllers.get(controllers.size() - 1).pause().stop();
    }

    /** Starts the app and follows it to the screen after the splash; returns it, or null. */
    public Activity startToGame() throws ClassNotFoundException {
        Activity splash = launch();
        followSplash(splash);
        if (waitsForBrowser) {
            // first boot: the splash ends when the browser covers it; the user starts the app again
            coverWithBrowser();
            splash = launch();
            followSplash(splash);
        }
        return started == null ? null : open(started);
    }

    /** The game site sends a logged-out user to its login page: the sign-in SDK's login dialog opens. */
    public static LoginDialogFragment loginDialog(Activity game) {
        WebView web = game.findViewById(R.id.webView1);
        web.loadUrl(LOGIN_PAGE);
        shadowOf(web).getWebViewClient().onPageFinished(web, LOGIN_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginDialogFragment) ((FragmentActivity) game).getSupportFragmentManager().findFragmentByTag("dialog_tag");
    }

    /** The sign-in page's part: the form sent with the user's name, the server's redirect handed to the dialog. */
    public static void signIn(LoginDialogFragment dialog, String user) throws IOException {
        WebView page = dialog.getWebView();
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&user=" + user).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(page).getWebViewClient().onPageStarted(page, c.getHeaderField("Location"), null);
    }

    /** A user signs in through the game's login page; returns once the app has checked the user. */
    public static void signIn(Activity game, String user) throws IOException {
        signIn(loginDialog(game), user);
        assertTrue(await(() -> user.equals(MelvozaUserData.getInstance(game).getName())));
    }

    /**
     * The game site's part once signed in: its session cookie, then a page of the site finishes.
     * Returns the session id once the app has stored the session's OAuth data.
     */
    public static String openGameSession(Activity game, String userId) {
        String session = GameApiStub.openSession(userId);
        CookieManager.getInstance().setCookie(StubServer.BASE_URL, "mogg_session=" + session);
        WebView web = game.findViewById(R.id.webView1);
        shadowOf(web).getWebViewClient().onPageFinished(web, StubServer.BASE_URL + "/top");
        assertTrue(await(() -> UserUtil.isHaveAccessToken(game)));
        return session;
    }

    public void destroyAll() {
        for (ActivityController<? extends Activity> c : controllers) {
            c.close();
        }
        controllers.clear();
    }
}
