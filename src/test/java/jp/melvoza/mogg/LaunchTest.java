/*
 * Drives the app's launch under Robolectric through the AppDriver rule: launch() creates the
 * splash, followSplash() lets its checks run, and shownDialog() and press() read and answer
 * whatever dialog the splash puts up. Each case is set up before launch through GameApiStub,
 * PreferenceUtil or the connectivity shadow, because the splash reads that state while it runs.
 * The assertions then look at the outcome: the activity the splash started, the intent data it
 * opened, or whether it finished without starting anything. The first test checks
 * SynchronizedAsyncRunnableExecutor on its own, outside any activity.
 */
package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.appAdForce.android.AdManager;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.executor.SynchronizedAsyncRunnableExecutor;
import jp.melvoza.game.android.ahg.executor.SynchronizedAsyncRunnableExecutor.FinishedCallback;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.mogg.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameApiStub;
import stubserver.StubServer;

/** The launch: from the launcher icon through the splash's checks to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Package name that keys the GameApiStub settings and forms the store link below.
     */
    private static final String PKG = "jp.melvoza.mogg";
    /**
     * The market URI an update dialog's positive button must open; tests compare it with the data
     * string of the started intent.
     */
    private static final String STORE = "market://details?id=" + PKG;

    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Reads the message the dialog was built with through its Robolectric shadow; getMessage
     * returns a CharSequence, hence the toString.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The splash's task runner: a listener that starts the next batch hears that batch's end too. */
    @Test
    public void finishListenerMayStartTheNextBatch() {
        SynchronizedAsyncRunnableExecutor executor = new SynchronizedAsyncRunnableExecutor();
        List<String> heard = new ArrayList<>();
        // The only task in the first batch counts down with success, so the batch ends in
        // onSuccess; the nested batch's only task counts down with fail, so it ends in onFailure.
        executor.addRunnable(executor::countDownWithSuccess);
        executor.runTasks(new FinishedCallback() {
            @Override
            public void onSuccess() {
                heard.add("first");
                // Queuing and running a new batch from inside the finish callback is the case
                // under test: the executor must take a fresh batch while the previous callback is
                // still on the stack.
                executor.addRunnable(executor::countDownWithFail);
                executor.runTasks(new FinishedCallback() {
                    @Override
                    public void onSuccess() {
                        heard.add("second succeeded");
                    }

                    @Override
                    public void onFailure() {
                        heard.add("second failed");
                    }
                });
            }

            @Override
            public void onFailure() {
                heard.add("first failed");
            }
        });
        // Callbacks may come later than runTasks returns, so the test polls until two entries
        // exist; the order then proves the second batch's failure is reported after the first's
        // success, and neither opposite branch ran.
        assertTrue(AppDriver.await(() -> heard.size() == 2));
        assertEquals(List.of("first", "second failed"), heard);
    }

    @Test
    public void launchReachesTheGameScreenOnTheStartUrl() throws Exception {
        // first boot: the Fox conversion opens the browser on a device, and the splash waits for it
        Activity splash = driver.launch();
        driver.followSplash(splash);
        // waitsForBrowser is set by the driver when the splash stops to wait for the browser that
        // the conversion opened.
        assertTrue(driver.waitsForBrowser);
        // AdManager.SENT records each conversion sent; exactly this one carries the BASE_URL
        // startup path.
        assertTrue(AdManager.SENT.contains("conversion " + StubServer.BASE_URL + "/fox/startup"));
        // Once the browser covers the splash, the splash finishes rather than going on to the game
        // screen.
        driver.coverWithBrowser();
        assertTrue(splash.isFinishing());

        // the next start runs the login and update checks and opens the game screen
        Activity game = driver.startToGame();
        assertEquals(MainActivity.class, game.getClass());
        WebView web = game.findViewById(R.id.webView1);
        // The game screen's WebView must have loaded BASE_URL + "/top" as its start page.
        assertEquals(StubServer.BASE_URL + "/top", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkTheSplashShowsItsDialogAndItsButtonClosesTheApp() throws Exception {
        // With no active network the splash shows its network error dialog instead of going on to
        // the server checks.
        shadowOf(driver.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity splash = driver.launch();
        AlertDialog dialog = (AlertDialog) AppDriver.shownDialog();
        assertEquals(driver.app.getString(R.string.alertDialogNetworkErrorMessage), message(dialog));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // Closing the app starts nothing, so no further activity is queued.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateShowsItsDialogThenOpensTheStoreAndClosesTheApp() throws Exception {
        // Not the first boot, so the splash skips the conversion wait and goes to the version
        // check.
        PreferenceUtil.setIsFirstBoot(false, driver.app);
        // Both version values equal at 3.0.2 give the forced update dialog; the next test's 3.1
        // and 3.0.1 give the optional one.
        GameApiStub.setVersions(PKG, "3.0.2", "3.0.2");
        Activity splash = driver.launch();
        driver.followSplash(splash);
        AlertDialog dialog = (AlertDialog) AppDriver.shownDialog();
        assertEquals(driver.app.getString(R.string.alertDialogFourceUpdateMessage), message(dialog));
        // The forced dialog cannot be dismissed with back, so the store button is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(splash).getNextStartedActivity().getDataString());
        // The splash finishes after it starts the store, so the test polls for it; the null check
        // below confirms the store was the only activity started.
        assertTrue(AppDriver.await(splash::isFinishing));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void optionalUpdateGoesOnWhenPutOffAndClosesAfterTheStore() throws Exception {
        PreferenceUtil.setIsFirstBoot(false, driver.app);
        GameApiStub.setVersions(PKG, "3.1", "3.0.1");
        Activity splash = driver.launch();
        driver.followSplash(splash);
        AlertDialog later = (AlertDialog) AppDriver.shownDialog();
        assertEquals(driver.app.getString(R.string.alertDialogOptionUpdateMessage), message(later));
        // Putting the update off lets the remaining checks run; the second followSplash ends with
        // the splash starting MainActivity, recorded in driver.started.
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
        driver.followSplash(splash);
        assertEquals(MainActivity.class.getName(), driver.started.getComponent().getClassName());

        // A fresh launch shows the same optional dialog again; this time the positive button opens
        // the store and the app closes.
        splash = driver.launch();
        driver.followSplash(splash);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(AppDriver.await(splash::isFinishing));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void measurementRestrictionTurnsFoxOffAndTheFirstBootGoesStraightOn() throws Exception {
        // The measurement restriction for 3.0.1 makes the splash switch Fox analytics off, so no
        // conversion is sent and no browser is waited for, which lets even a first boot go
        // straight on to the game screen.
        GameApiStub.setRestrictions(PKG, "3.0.1", "measurement");
        Activity splash = driver.launch();
        driver.followSplash(splash);
        assertTrue(FoxAnalyticsManager.isDisabledFoxAnalytics());
        assertEquals(List.of(), AdManager.SENT);
        assertEquals(MainActivity.class.getName(), driver.started.getComponent().getClassName());
    }
}
