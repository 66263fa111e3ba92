package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Debug;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.appAdForce.android.AdManager;
import jp.melvoza.game.android.ahg.activity.GameWebView;
import jp.melvoza.game.android.ahg.activity.SideBarView;
import jp.melvoza.game.android.ahg.util.Util;
import jp.melvoza.mogg.activity.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubserver.GameApiStub;
import stubserver.StubServer;

/**
 * The game screen as a user drives it: header, footer, back key, options menu, sidebar menu, AGP
 * window, the page's bridge calls (played through the WebViewClient the app installed), the
 * review dialog and what the analytics stand-ins hear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreenTest.SideBarSettings.class, instrumentedPackages = "jp.melvoza.game.android.ahg.util")
public class GameScreenTest {

    /**
     * The app's package: restrictions are set for it together with "3.0.1", Fox's startSession
     * hits carry it, and the review link's id query parameter must equal it.
     */
    private static final String PKG = "jp.melvoza.mogg";
    private static final String SITE = StubServer.BASE_URL;

    /**
     * A new driver per test; its before() and after() bracket each test, so every test starts from
     * empty stub servers and empty analytics records.
     */
    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * Replaced by every start and every driver.open, so views are always looked up through the
     * current screen.
     */
    private MainActivity game;

    private void start() throws Exception {
        game = (MainActivity) driver.startToGame();
    }

    /**
     * SideBarSettings.sound is static and would outlive the test; nulling it makes getJsonString
     * hand back the shipped asset to the next test.
     */
    @After
    public void shippedSideBar() {
        SideBarSettings.sound = null;
    }

    /**
     * Looked up on every call rather than kept, because refreshWebView puts a new GameWebView in
     * place of the old one.
     */
    private GameWebView web() {
        return game.findViewById(R.id.webView1);
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    /** The page's part: the WebView shows the page (history grows), its client hears start and finish. */
    private void visit(String path) {
        // pushEntryToHistory is what makes canGoBack true; without it the back button would stay
        // off after any number of visits.
        GameWebView web = web();
        shadowOf(web).pushEntryToHistory(SITE + path);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, SITE + path, null);
        client.onPageFinished(web, SITE + path);
    }

    /** The page calls the native bridge; returns what the app answered (or loaded last). */
    private String bridge(String json) {
        // For a call with a callbackId the answer is a javascript:nativeBridge.executeCallback
        // URL; for a call the app ignores, the URL returned is whatever was loaded before.
        GameWebView web = web();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native-bridge://" + json);
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** A key press, as the window hands it on. */
    private void press(int keyCode) {
        // Both halves of the press go through the decor view so the activity sees a whole press,
        // as back and menu handling needs.
        View window = game.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static boolean ga(String category, String action) {
        // A hit matches on its event category (&ec) and action (&ea); iterating under the list's
        // own monitor keeps the read in step with writers that also lock it.
        synchronized (Tracker.SENT) {
            for (Map<String, String> hit : Tracker.SENT) {
                if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the sidebar has slid open (or shut). */
    private void awaitSideBar(boolean open) {
        // Open means visible with its slide animation gone; shut means INVISIBLE, not GONE. await
        // moves the looper clock, so the animation runs to its end.
        View sideBar = view(R.id.sideBarScrollView);
        assertTrue(AppDriver.await(() -> open ? sideBar.getVisibility() == View.VISIBLE && sideBar.getAnimation() == null
                : sideBar.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void headerMovesThroughTheSiteAndOpensTheSidebarAndTheAgpWindow() throws Exception {
        start();
        View back = view(R.id.imageButtonBack);
        View fwd = view(R.id.imageButtonFwd);
        // After one visit the history has a single entry, so back is off; the second visit turns
        // it on while forward stays off.
        visit("/top");
        assertFalse(back.isEnabled());
        visit("/my/index");
        assertTrue(back.isEnabled());
        assertFalse(fwd.isEnabled());

        back.performClick();
        assertTrue(web().isAnimate());
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        // The animate flag is cleared before the finish of /top is played, so the next assertions
        // see only what that finish sets.
        web().resetAnimate();
        shadowOf(web()).getWebViewClient().onPageFinished(web(), SITE + "/top");
        assertFalse(back.isEnabled());
        assertTrue(fwd.isEnabled());
        fwd.performClick();
        assertTrue(web().pushForward);
        assertEquals(1, shadowOf(web()).getGoForwardInvocations());

        view(R.id.imageButtonHome).performClick();
        assertEquals(SITE, shadowOf(web()).getLastLoadedUrl());
        view(R.id.imageButtonReload).performClick();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertTrue(ga("ヘッダー", "TOPボタン押下") && ga("ヘッダー", "戻るボタン押下") && ga("ヘッダー", "進むボタン押下")
                && ga("ヘッダー", "リロードボタン押下"));
        // The screen name of the last hit is the class name of the ahg package's MainActivity, not
        // of this package's MainActivity.
        assertEquals(jp.melvoza.game.android.ahg.activity.MainActivity.class.getName(),
                Tracker.SENT.get(Tracker.SENT.size() - 1).get("&cd"));

        View sideBarButton = view(R.id.sidebarButton);
        sideBarButton.performClick();
        awaitSideBar(true);
        sideBarButton.performClick();
        awaitSideBar(false);
        assertTrue(ga("ヘッダー", "サイドバーボタン押下"));

        // no restriction: the AGP button comes on; its window shows the AGP page
        View agp = view(R.id.imageButtonAGP);
        // The AGP button turns on only once the app has the restrictions, which arrive later, so
        // the test waits.
        assertTrue(AppDriver.await(agp::isEnabled));
        assertEquals(View.VISIBLE, agp.getVisibility());
        agp.performClick();
        assertTrue(ga("ヘッダー", "回遊ウィンドウボタン押下"));
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        WebView page = window.findViewById(R.id.agp_webView);
        ShadowWebView shadowPage = shadowOf(page);
        assertEquals(SITE + "/agp/index", shadowPage.getLastLoadedUrl());
        // Two history entries give the window's back button a page to return to; pressing it goes
        // back once and leaves the window open.
        shadowPage.pushEntryToHistory(SITE + "/agp/index");
        shadowPage.pushEntryToHistory(SITE + "/agp/other");
        window.findViewById(R.id.agp_reload_button).performClick();
        assertEquals(1, shadowPage.getReloadInvocations());
        window.findViewById(R.id.agp_back_button).performClick();
        assertEquals(1, shadowPage.getGoBackInvocations());
        assertTrue(window.isShowing());
        window.findViewById(R.id.agp_close_button).performClick();
        assertTrue(AppDriver.await(() -> !window.isShowing()));
    }

    @Test
    public void restrictionsKeepTheAgpButtonAndTheIncentiveCellAway() throws Exception {
        // "item-wall" hides the incentive cell but leaves the AGP button; waiting for the button
        // first ensures the restrictions have arrived before the cell is checked.
        GameApiStub.setRestrictions(PKG, "3.0.1", "item-wall");
        start();
        View agp = view(R.id.imageButtonAGP);
        assertTrue(AppDriver.await(agp::isEnabled));
        View incentive = ((SideBarView) game.getSideBar()).getIncentiveCell();
        assertEquals(View.GONE, incentive.getVisibility());

        driver.destroyAll();
        // With "agp-window" instead, the cell comes back and the AGP button is made INVISIBLE, not
        // GONE.
        GameApiStub.setRestrictions(PKG, "3.0.1", "agp-window");
        start();
        View cell = ((SideBarView) game.getSideBar()).getIncentiveCell();
        assertTrue(AppDriver.await(() -> cell.getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, view(R.id.imageButtonAGP).getVisibility());
    }

    @Test
    public void footerLinksLoadTheirPagesExceptOnDisabledPagesAndHideForTheKeyboard() throws Exception {
        start();
        // paths[i] is the page that the footer button ids[i] loads.
        String[] paths = {"/my/index", "/kitchen/index", "/menus/index", "/itemBox/index", "/gacha/latest"};
        int[] ids = {R.id.footerLinkButton1, R.id.footerLinkButton2, R.id.footerLinkButton3,
                R.id.footerLinkButton4, R.id.footerLinkButton5};
        for (int i = 0; i < ids.length; i++) {
            view(ids[i]).performClick();
            assertEquals(SITE + paths[i], shadowOf(web()).getLastLoadedUrl());
        }
        assertTrue(ga("フッター", "マイキッチンボタン押下") && ga("フッター", "ガチャボタン押下"));

        // A tutorial page turns off the third footer link and the sidebar button; the next
        // ordinary page turns them on again.
        visit("/tutorial/step1");
        assertFalse(view(R.id.footerLinkButton3).isEnabled());
        assertFalse(view(R.id.sidebarButton).isEnabled());
        visit("/my/index");
        assertTrue(view(R.id.footerLinkButton3).isEnabled());
        assertTrue(view(R.id.sidebarButton).isEnabled());

        View main = view(R.id.mainlayout);
        View footer = view(R.id.footerLayout);
        // The first layout sets the full height of 800; halving it to 400 reads as the keyboard
        // coming up and hides the footer, and restoring 800 shows it again.
        main.layout(0, 0, 480, 800);
        main.layout(0, 0, 480, 400);
        assertEquals(View.GONE, footer.getVisibility());
        main.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void backKeyClosesTheSidebarThenGoesBackThenAsksToCloseAndMenuOpensTheRules() throws Exception {
        start();
        visit("/top");
        visit("/my/index");
        view(R.id.sidebarButton).performClick();
        awaitSideBar(true);
        // With the sidebar open, back only shuts it; goBack is still uncalled.
        press(KeyEvent.KEYCODE_BACK);
        awaitSideBar(false);
        assertEquals(0, shadowOf(web()).getGoBackInvocations());

        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertTrue(web().pushBack);

        // With the sidebar shut, the second back goes back in the page; the third, on the first
        // page, asks to close. Negative keeps the screen and positive finishes it.
        press(KeyEvent.KEYCODE_BACK);
        AlertDialog ask = (AlertDialog) AppDriver.shownDialog();
        assertEquals(game.getString(R.string.alertDialogCloseConfirmMessage),
                shadowOf(ask).getMessage().toString());
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());

        // The options menu still opens on the finishing screen; its first item starts a view
        // intent for the rules page.
        press(KeyEvent.KEYCODE_MENU);
        Menu menu = shadowOf(game).getOptionsMenu();
        assertEquals(game.getString(R.string.optionMenuRules), menu.findItem(Menu.FIRST).getTitle().toString());
        shadowOf(game).clickMenuItem(Menu.FIRST);
        Intent rules = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rules.getAction());
        assertEquals(SITE + "/rules/index", rules.getDataString());
    }

    @Test
    public void sidebarMenuCellsCloseTheSidebarAndLoadTheirPagesAndDebugCellTogglesTheUrlHeader() throws Exception {
        start();
        SideBarView sideBar = (SideBarView) game.getSideBar();
        // Each pair is a cell's tag and the URL its press loads; the tag and the URL can differ,
        // as for the coin and incentive cells.
        String[][] cells = {{"/gacha/latest", SITE + "/gacha/latest"},
                {"/coin/buy", SITE + "/native/android/coin_list.html"},
                {"IncentiveWall", SITE + "/incentive/index"}};
        // The incentive cell is shown only once the restrictions have arrived, so the loop waits
        // for it before pressing.
        assertTrue(AppDriver.await(() -> sideBar.getIncentiveCell().getVisibility() == View.VISIBLE));
        for (String[] cell : cells) {
            View menuCell = sideBar.findViewWithTag(cell[0]);
            ImageView icon = menuCell.findViewById(R.id.sidebarIcon);
            // A non-zero resource id shows that each icon was built from a drawable resource.
            assertTrue(shadowOf(icon.getDrawable()).getCreatedFromResId() != 0);
            view(R.id.sidebarButton).performClick();
            awaitSideBar(true);
            menuCell.performClick();
            awaitSideBar(false);
            assertEquals(cell[1], shadowOf(web()).getLastLoadedUrl());
        }
        assertTrue(ga("サイドバー", "ガチャメニュー押下"));

        // The debug URL header is the container's first child; the checkbox starts checked, and
        // each press toggles the header between VISIBLE and GONE.
        View debugHeader = ((android.view.ViewGroup) view(R.id._headerDebugLayoutContainer)).getChildAt(0);
        CheckBox debugUrl = sideBar.getDebugCell().findViewById(R.id.sidebarDebugUrlCheckbox);
        assertTrue(debugUrl.isChecked());
        assertEquals(View.VISIBLE, debugHeader.getVisibility());
        debugUrl.performClick();
        assertEquals(View.GONE, debugHeader.getVisibility());
        debugUrl.performClick();
        assertEquals(View.VISIBLE, debugHeader.getVisibility());
    }

    /** sidebar.json as a game may ship it: the app's menu with the test's sound keys (if set). */
    @Implements(Util.class)
    public static class SideBarSettings {
        /**
         * Null leaves sidebar.json as shipped; otherwise it holds the sound keys that replace the
         * file's own.
         */
        static String sound;

        @Implementation
        protected static String getJsonString(Context context, String name) throws IOException {
            String json = new String(context.getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
            // Everything from the key "bgm" to the end of the file is replaced by sound plus one
            // closing brace; with "\"volume\": true" the menu ends in "volume": true }. The file
            // must contain "bgm", or indexOf gives -1 and substring throws.
            return name.equals("sidebar.json") && sound != null ? json.substring(0, json.indexOf("\"bgm\"")) + sound + "}" : json;
        }
    }

    @Test
    public void sidebarWithoutSoundSwitchesShowsItsVolumeBarAndTheDebugCell() throws Exception {
        // With volume true the sidebar has a volume bar; with false it has none. In both cases the
        // debug cell stays a direct child of the sidebar.
        SideBarSettings.sound = "\"volume\": true";
        start();
        assertNotNull(AppDriver.volumeBar(game));
        assertSame(game.getSideBar(), ((SideBarView) game.getSideBar()).getDebugCell().getParent());

        driver.destroyAll();
        SideBarSettings.sound = "\"volume\": false";
        start();
        assertNull(AppDriver.volumeBar(game));
        assertSame(game.getSideBar(), ((SideBarView) game.getSideBar()).getDebugCell().getParent());
    }

    /** The device's part that Robolectric lacks: the memory that the process uses. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Answers with one record whatever pids are asked for; its dalvikPss of 2048 comes
            // back in the memInfo answer as mem:'2048'.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 2048;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = DeviceMemory.class)
    public void bridgeCallsAnswerAndRefreshWebViewHandsHeaderAndFooterTheNewWebView() throws Exception {
        start();
        // The callbackId (3) comes back as the second argument of executeCallback, which is how
        // the page pairs an answer with its call.
        assertEquals("javascript:nativeBridge.executeCallback({mem:'2048'},3)",
                bridge("{\"method\":\"memInfo\",\"params\":{\"callbackId\":3}}"));
        assertEquals("javascript:nativeBridge.executeCallback({status:'unsupported'},4)",
                bridge("{\"method\":\"noSuchMethod\",\"params\":{\"callbackId\":4}}"));

        // Each result point maps to its own ltv hit on Fox; newRegist also sends the regist event
        // to the tracker.
        bridge("{\"method\":\"sendResultPoint\",\"params\":{\"resultPoint\":\"newRegist\"}}");
        assertTrue(AdManager.SENT.contains("ltv 6461 {}"));
        assertTrue(ga("regist", "regist"));
        bridge("{\"method\":\"sendResultPoint\",\"params\":{\"resultPoint\":\"tutorialFinish\"}}");
        assertTrue(AdManager.SENT.contains("ltv 6462 {}"));

        GameWebView old = web();
        // refreshWebView swaps in a new WebView loading the given URL; home, footer and back then
        // act on the new one, so they must have been handed it.
        bridge("{\"method\":\"refreshWebView\",\"params\":{\"url\":\"" + SITE + "/kitchen/index\"}}");
        GameWebView fresh = web();
        assertNotSame(old, fresh);
        assertEquals(SITE + "/kitchen/index", shadowOf(fresh).getLastLoadedUrl());
        view(R.id.imageButtonHome).performClick();
        assertEquals(SITE, shadowOf(fresh).getLastLoadedUrl());
        view(R.id.footerLinkButton5).performClick();
        assertEquals(SITE + "/gacha/latest", shadowOf(fresh).getLastLoadedUrl());
        visit("/top");
        visit("/my/index");
        assertTrue(view(R.id.imageButtonBack).isEnabled());
        view(R.id.imageButtonBack).performClick();
        assertEquals(1, shadowOf(fresh).getGoBackInvocations());

        // a page off the game site gets no answer
        fresh.loadUrl("http://other.example/news");
        // The page is off the game site, so the call loads nothing and the last loaded URL is
        // still the page.
        assertEquals("http://other.example/news", bridge("{\"method\":\"memInfo\",\"params\":{\"callbackId\":5}}"));
    }

    @Test
    public void reviewDialogComesOnTheTenthBootAndWhenThePageAsks() throws Exception {
        start();
        // The intent the splash started; reopening it directly skips the splash and counts one
        // boot per open.
        Intent gameScreen = driver.started;
        // The first start is boot 1 and each reopen adds one, so the review dialog must first show
        // on the open for boot 10.
        for (int boot = 2; boot <= 10; boot++) {
            assertNull(AppDriver.shownDialog());
            driver.destroyAll();
            game = (MainActivity) driver.open(gameScreen);
        }
        AlertDialog review = (AlertDialog) AppDriver.shownDialog();
        assertEquals(game.getString(R.string.reviewDialogMessage), shadowOf(review).getMessage().toString());
        review.onBackPressed(); // closed without a button: "later", as BUTTON_NEUTRAL
        // Lets the dismissal finish through the looper; the next boot, the eleventh, shows no
        // dialog.
        ShadowLooper.idleMainLooper();
        assertNull(AppDriver.shownDialog());
        driver.destroyAll();
        game = (MainActivity) driver.open(gameScreen);
        assertNull(AppDriver.shownDialog());

        // The page can ask for the review dialog at any boot; positive starts an intent whose id
        // parameter is the package.
        bridge("{\"method\":\"popupReview\",\"params\":{}}");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PKG, shadowOf(game).getNextStartedActivity().getData().getQueryParameter("id"));
    }

    @Test
    public void analyticsHearTheFirstBootAndFoxSessionsUntilMeasurementIsRestricted() throws Exception {
        start();
        assertTrue(ga("launch", "first_launch"));
        // On the first boot the splash starts twice, because the browser covers it and the driver
        // launches again, and the game screen starts once: three startSession hits.
        assertTrue(AdManager.SENT.contains("reengagement null"));
        // the splash's two starts (the first boot's browser came between) and the game screen's
        assertEquals(3, AdManager.SENT.stream().filter(("startSession " + PKG)::equals).count());

        driver.destroyAll();
        // Records are cleared here by hand because the rule clears them only before each test.
        AdManager.SENT.clear();
        Tracker.SENT.clear();
        // The "measurement" restriction stops every Fox hit, startSession included, while the
        // tracker still records the regist event.
        GameApiStub.setRestrictions(PKG, "3.0.1", "measurement");
        start();
        bridge("{\"method\":\"sendResultPoint\",\"params\":{\"resultPoint\":\"newRegist\"}}");
        assertTrue(ga("regist", "regist"));
        assertEquals(0, AdManager.SENT.size());
    }
}
