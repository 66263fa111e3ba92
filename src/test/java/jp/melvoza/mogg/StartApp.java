/*
 * Runs the app from its launcher activity and prints each step with a "[start]" prefix. It follows
 * the splash, and when the driver says the splash waits for a browser, it covers the splash and
 * launches again. It then opens the activity the splash started, waits for the AGP button and
 * replays the WebView's page start and finish through the app's client. Finally it waits for
 * blindView to go, reports any dialog or toast, and draws the window into target/start.png. When
 * the splash started nothing, the run stops after saying whether the splash finished.
 */
package jp.melvoza.mogg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.appAdForce.android.AdManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start (README "Start"): the app in Robolectric, its host, from the manifest's launcher
 * activity with the stand-in server running, followed through the splash to the game screen; prints
 * what it reached and saves target/start.png. Not part of the test run (surefire excludes it):
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The rule supplies launch, followSplash, coverWithBrowser, open and the Intent the splash
     * started.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        say("stand-in server on " + StubServer.BASE_URL);
        Activity splash = driver.launch();
        say("launcher: " + splash.getClass().getName());
        driver.followSplash(splash);
        if (driver.waitsForBrowser) {
            say("first boot: Fox sent " + AdManager.SENT);
            say("the splash waits for the browser that the Fox SDK opens on a device (its stand-in opens none);"
                    + " the browser covers the splash (onStop), then the app is started again");
            // Covering the splash stops it as a browser would. A second launch and followSplash
            // then take the path a device takes after that browser closes.
            driver.coverWithBrowser();
            say("splash closed: " + splash.isFinishing());
            splash = driver.launch();
            driver.followSplash(splash);
        }
        report();
        if (driver.started != null) {
            say(splash.getClass().getSimpleName() + " started " + driver.started.getComponent().getClassName());
        } else if (splash.isFinishing()) {
            say(splash.getClass().getSimpleName() + " closed the app");
        }
        // Nothing past here can run without the started Intent, because open() needs it.
        if (driver.started == null) {
            return;
        }
        Activity game = driver.open(driver.started);
        say("reached: " + game.getClass().getName());
        View agp = game.findViewById(R.id.imageButtonAGP);
        // the function restriction check answers: no "agp-window" restriction shows the AGP button
        say("AGP button shown: " + AppDriver.await(() -> agp.getVisibility() == View.VISIBLE));
        WebView web = game.findViewById(jp.melvoza.game.android.ahg.R.id.webView1);
        say("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        // the WebView loads nothing here; the start plays the end of its page load through the app's client
        String url = shadowOf(web).getLastLoadedUrl();
        // Both events are called in order on the app's client, because the shadow WebView loads
        // nothing and the app ends its loading state only on onPageFinished.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        View blind = game.findViewById(jp.melvoza.game.android.ahg.R.id.blindView);
        // await's result is not checked here; the line below prints whether blindView is still
        // shown.
        AppDriver.await(() -> blind.getVisibility() != View.VISIBLE);
        say("page load finished; the view that hides the game: " + (blind.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        report();
        saveWindow(game, new File("target/start.png"));
    }

    private void report() {
        // Only an AlertDialog's message is printed; other dialogs are left unreported.
        Dialog dialog = AppDriver.shownDialog();
        if (dialog instanceof AlertDialog) {
            TextView message = dialog.findViewById(android.R.id.message);
            say("dialog: " + (message == null ? "" : message.getText()));
        }
        if (ShadowToast.getLatestToast() != null) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The toast is reset so the second report shows only toasts raised after the first.
        ShadowToast.reset();
    }

    private static void saveWindow(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The configured 360x640 dp screen at xhdpi's 2 px per dp is 720x1280 px. Native graphics
        // mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG compression is lossless, so the quality value of 100 has no effect on the
            // result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("window saved: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
