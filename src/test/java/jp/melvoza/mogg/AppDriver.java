package jp.melvoza.mogg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.melvoza.game.android.ahg.util.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app under Robolectric as a user does: starts it from the manifest's launcher activity,
 * follows the splash until it shows something (the next screen, a dialog, its end, or the
 * first-boot wait for the browser) and opens the screen it started. The device has the Play Store's
 * billing service (the stand-in, unpaid unless a test pays). Shared by the tests and the start
 * (StartApp); destroyAll() ends every activity it built.
 */
public final class AppDriver {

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

    /** The dialog in front, or null. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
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

    public void destroyAll() {
        for (ActivityController<? extends Activity> c : controllers) {
            c.close();
        }
        controllers.clear();
    }
}
