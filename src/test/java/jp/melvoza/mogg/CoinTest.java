package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.appAdForce.android.AdManager;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.mogg.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Coins: the coin pages, a purchase and the re-grant at start, through the game screen. */
@RunWith(RobolectricTestRunner.class)
public class CoinTest {

    private static final String SITE = StubServer.BASE_URL;
    private static final String REPLY = "javascript:nativeBridge.executeCallback(";

    @Rule
    public final AppDriver driver = new AppDriver();
    private Activity game;
    private WebView web;
    private int callbackId;

    /**
     * Starts the app; the user has signed in on the game site (its session cookie). A game page
     * finishes: the app stores the session's OAuth data; the next page finish runs the silent re-grant.
     */
    private void startSignedIn() throws Exception {
        game = driver.startToGame();
        web = game.findViewById(R.id.webView1);
        AHGPurchase.setRsaPublicKeyForTEST("test-signature");
        AppDriver.openGameSession(game, "100001");
        pageFinished(SITE + "/my/index");
        assertTrue(AppDriver.await(() -> !reGrantRunning()));
    }

    /** The app's own flag for the silent re-grant that a page finish started. */
    private static boolean reGrantRunning() {
        try {
            Field f = MainActivity.class.getSuperclass().getDeclaredField("isRetryPurchasing");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void pageFinished(String url) {
        client().onPageFinished(web, url);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** The page's part: it calls the bridge; the system brings up the purchase screen the app starts. */
    private Activity ask(String method, String params) throws Exception {
        client().shouldOverrideUrlLoading(web, "native-bridge://{\"method\":\"" + method + "\",\"params\":{"
                + params + "\"callbackId\":" + ++callbackId + "}}");
        return purchaseScreen();
    }

    /** The system brings up the purchase screen (the spinner) that the app starts. */
    private Activity purchaseScreen() throws Exception {
        assertTrue(AppDriver.await(() -> shadowOf(game).peekNextStartedActivity() != null));
        return driver.openNext(game);
    }

    /** What the app answers the page's last call through nativeBridge.executeCallback. */
    private JSONObject answer() throws Exception {
        String end = "," + callbackId + ")";
        assertTrue(AppDriver.await(() -> {
            String url = String.valueOf(shadowOf(web).getLastLoadedUrl());
            return url.startsWith(REPLY) && url.endsWith(end);
        }));
        String url = shadowOf(web).getLastLoadedUrl();
        return new JSONObject(url.substring(REPLY.length(), url.length() - end.length()));
    }

    /** The balance page finishes loading, asks its data and reads the balance. */
    private int balance() throws Exception {
        pageFinished(SITE + "/native/android/coin_balance.html");
        assertEquals("javascript:nativeBridge.getBalanceData()", shadowOf(web).getLastLoadedUrl());
        ask("getBalanceData", "");
        return answer().getInt("balance");
    }

    /** The coin list page's purchase button, up to Play's purchase screen. */
    private Activity buyOnPlay(String productId) throws Exception {
        Activity screen = ask("purchaseProduct", "\"productId\":\"" + productId + "\",");
        assertTrue(AppDriver.await(() -> shadowOf(screen).getLastIntentSenderRequest() != null));
        return screen;
    }

    /** Play's purchase screen closes and hands its result back to the purchase screen. */
    private void finishBuy(Activity screen) {
        assertEquals("com.android.vending", shadowOf(screen).getNextStartedActivity().getPackage());
        ShadowActivity.IntentSenderRequest buy = shadowOf(screen).getLastIntentSenderRequest();
        Intent data = driver.play.buyResult();
        shadowOf(screen).callOnActivityResult(buy.requestCode,
                data.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private static List<String> fox(String prefix) {
        List<String> sent = new ArrayList<>();
        for (String s : new ArrayList<>(AdManager.SENT)) {
            if (s.startsWith(prefix)) {
                sent.add(s);
            }
        }
        return sent;
    }

    @Test
    public void coinPagesGetTheProductsAndTheBalance() throws Exception {
        startSignedIn();
        pageFinished(SITE + "/native/android/coin_list.html");
        assertEquals("javascript:nativeBridge.getProductData()", shadowOf(web).getLastLoadedUrl());
        ask("getProductData", "");
        JSONArray products = answer().getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals("{\"productId\":\"coin_100\",\"amount\":100,\"price\":120}", products.get(0).toString());
        assertEquals(0, balance());
    }

    @Test
    public void paidPurchaseGrantsTheCoinsAndSendsTheFoxPurchase() throws Exception {
        startSignedIn();
        Activity screen = ask("purchaseProduct", "\"productId\":\"coin_5000\",");
        assertTrue(AppDriver.await(() -> AppDriver.shownDialog() != null));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);     // the amount alert: go on
        assertTrue(AppDriver.await(() -> shadowOf(screen).getLastIntentSenderRequest() != null));
        driver.play.payNextBuy();
        finishBuy(screen);
        // granted and consumed: the page gets the products again, the success dialog shows
        purchaseScreen();
        assertEquals(3, answer().getJSONArray("products").length());
        assertEquals("コイン購入が完了しました。",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(1, fox("ltv 6463").size());
        assertTrue(fox("ltv 6463").get(0).contains("_sku=coin_5000"));
        assertEquals(List.of("event コイン購入,null,null,GPA.STANDIN-0001,coin_5000,コイン5000枚,5800.0,1,null"),
                fox("event"));
        assertEquals(5000, balance());

        // the game screen goes within the half second after the purchase: its delayed scrolls go with it
        driver.destroyAll();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void unpaidPurchaseGrantsNothing() throws Exception {
        startSignedIn();
        finishBuy(buyOnPlay("coin_100"));
        assertEquals(List.of(), fox("ltv"));
        assertEquals(0, balance());
    }

    @Test
    public void ownedUnconsumedPurchaseIsReGrantedSilentlyAtTheNextStart() throws Exception {
        startSignedIn();
        Activity screen = buyOnPlay("coin_100");
        driver.play.payNextBuy();
        StubServer.stop();      // paid on Play, but the purchase server can't be reached to grant it
        finishBuy(screen);
        assertTrue(AppDriver.await(() -> AppDriver.shownDialog() != null));
        StubServer.start();
        assertEquals(List.of(), fox("ltv"));

        driver.destroyAll();
        startSignedIn();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(1, fox("ltv 6463").size());
        assertTrue(fox("ltv 6463").get(0).contains("_sku=coin_100"));
        assertEquals(100, balance());
    }

    @Test
    public void refusedAccessTokenShowsTheToastAndLogsOut() throws Exception {
        startSignedIn();
        StubServer.reset();     // the purchase server no longer knows the session's token
        pageFinished(SITE + "/native/android/coin_list.html");
        ask("getProductData", "");
        assertTrue(AppDriver.await(() -> (SITE + "/top").equals(shadowOf(web).getLastLoadedUrl())));
        assertEquals(driver.app.getString(R.string.messageOnErrorAccessToken), ShadowToast.getTextOfLatestToast());
        assertFalse(UserUtil.isHaveOAuthId(driver.app));
    }
}
