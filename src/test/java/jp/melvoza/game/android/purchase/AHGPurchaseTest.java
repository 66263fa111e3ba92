/*
 * Runs coin purchases through AHGPurchase under Robolectric, with AppDriver's billing service and
 * StubServer answering. Each library call starts AHGPurchaseActivity, and the test brings that
 * screen up itself with purchaseScreen. The library then shows alerts, asks billing for the buy
 * screen through an intent sender, and reports to a Result callback. The test plays the billing
 * side with payNextBuy and finishBuy, then checks the outcome, the alert text and the account
 * balance. setUp signs in user-1 with a server-issued token before each test, and tearDown
 * destroys the library.
 */
package jp.melvoza.game.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.mogg.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Coin purchase through AHGPurchase, against the purchase server and Play billing stand-ins: the
 * rules that CoinTest does not reach, the monthly limit, a declined amount alert and
 * a purchase re-granted only once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AHGPurchaseTest {

    /** The device with the Play Store's billing service, and the stand-in servers. */
    @Rule
    public final AppDriver device = new AppDriver();
    /**
     * The AppDriver rule's billing service: the tests tell it to pay the next buy and take each
     * buy result from it.
     */
    private final InAppBillingStandIn play = device.play;
    private FragmentActivity activity;
    private String token;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        token = StubServer.issueToken("user-1");
        startLibrary(token);
    }

    @After
    public void tearDown() {
        AHGPurchase.destroy();
    }

    /** As the app does once signed in: create the library and hand it the session's credentials. */
    private void startLibrary(String accessToken) {
        // Called again in the middle of a test to act as the app's next start, with the same
        // token.
        AHGPurchase.create(activity, AHGPurchase.Environment.DEVELOPMENT, "MoggTest", false);
        AHGPurchase.setAuthInfo(new AHGPurchaseAuthInfo(ResourceBundle.getBundle("solvoria").getString("CLIENT_ID"),
                accessToken, "as-1", "user-1", activity.getPackageName()));
        AHGPurchase.setRsaPublicKeyForTEST("test-signature");
    }

    @Test
    public void paidPurchaseGrantsTheCoinsOnceAndTheMonthlyLimitStopsTheNext() throws Exception {
        // A new user starts with a balance of 0.
        assertEquals(0, balance());
        Result<Map<String, PurchaseInfo>> r = new Result<>();
        AHGPurchase.purchaseCoinFlow("coin_5000", r);
        AHGPurchaseActivity screen = purchaseScreen();
        // The amount alert comes before any buy screen, and its message has to contain the price.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogMessage(), dialogMessage().contains("5,000円"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the library asks for the buy screen, which shows up as an
        // intent sender request on the purchase screen.
        await(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        play.payNextBuy();
        finishBuy(screen);
        // coin_5000 reports its price as "5800", while it grants 5000 coins, as the balance check
        // below shows.
        assertEquals("5800", await(r).value.get("coin_5000").getPrice());
        assertEquals("コイン購入が完了しました。", dialogMessage());
        assertEquals(5000, balance());

        Result<Map<String, PurchaseInfo>> next = new Result<>();
        AHGPurchase.purchaseCoinFlow("coin_5000", next);
        AHGPurchaseActivity nextScreen = purchaseScreen();
        // The second 5000-coin purchase is refused with API_CONFLICT_PURCHASE_LIMITED_ERROR and
        // its own alert.
        assertEquals(StatusCode.API_CONFLICT_PURCHASE_LIMITED_ERROR, await(next).error.getStatus());
        assertTrue(dialogMessage().startsWith("購入上限額を超えています。"));
        // No buy screen is ever requested, so the limit is checked before billing.
        assertNull(shadowOf(nextScreen).getLastIntentSenderRequest());
    }

    @Test
    public void amountAlertDeclinedCancelsThePurchase() throws Exception {
        Result<Map<String, PurchaseInfo>> r = new Result<>();
        AHGPurchase.purchaseCoinFlow("coin_5000", r);
        AHGPurchaseActivity screen = purchaseScreen();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button ends the flow through onCancel, and no buy screen is requested.
        assertTrue(await(r).cancelled);
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
    }

    @Test
    public void ownedUnconsumedPurchaseIsReGrantedOnce() throws Exception {
        AHGPurchase.purchaseCoinFlow("coin_100", new Result<>());
        AHGPurchaseActivity screen = purchaseScreen();
        // No alert is answered here; the test waits directly for the buy request for coin_100.
        await(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        play.payNextBuy();
        play.buyResult();       // paid on Play, but the app was gone before the result came back
        startLibrary(token);    // the app starts again

        Result<Map<String, PurchaseInfo>> r = new Result<>();
        // The retry finds the paid but unconsumed coin_100 and grants it. The second retry returns
        // an empty map, and the balance of 100 shows the coins were granted only once.
        AHGPurchase.retryGrantFlow(r, true);
        assertEquals("[coin_100]", await(r).value.keySet().toString());
        Result<Map<String, PurchaseInfo>> again = new Result<>();
        AHGPurchase.retryGrantFlow(again, true);
        assertTrue(await(again).value.isEmpty());
        assertEquals(100, balance());
    }

    private int balance() {
        Result<Balance> r = new Result<>();
        AHGPurchase.getAccountStatus(r);
        // Account status also runs through the purchase screen, so that screen has to be brought
        // up before the answer can arrive.
        purchaseScreen();
        return await(r).value.getBalance();
    }

    /** The system's part: bring up the purchase screen that the library started. */
    private AHGPurchaseActivity purchaseScreen() {
        // Takes the oldest started activity not yet taken, so each call pairs in order with one
        // library call.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AHGPurchaseActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AHGPurchaseActivity.class, started).setup().get();
    }

    /** The Play Store's buy screen closes and hands its result back to the screen that started it. */
    private void finishBuy(AHGPurchaseActivity screen) {
        ShadowActivity.IntentSenderRequest buy = shadowOf(screen).getLastIntentSenderRequest();
        Intent data = play.buyResult();
        // RESPONSE_CODE 0 becomes RESULT_OK. Any other code becomes RESULT_CANCELED, and so does a
        // missing code, read as 6.
        shadowOf(screen).callOnActivityResult(buy.requestCode,
                data.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns the message into text, giving "null" if there is none.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static <T> Result<T> await(Result<T> r) {
        await(() -> r.done);
        return r;
    }

    private static void await(BooleanSupplier condition) {
        assertTrue("timed out", AppDriver.await(condition));
        // Once the condition holds, idling runs what the library posted to the main looper, before
        // the test's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Result<T> implements AHGPurchase.Callback<T> {
        /**
         * volatile, so a write from another thread is seen by the polling condition.
         */
        volatile boolean done;
        T value;
        AHGPurchaseException error;
        boolean cancelled;

        @Override
        public void onSuccess(T object) {
            value = object;
            done = true;
        }

        @Override
        public void onFailure(AHGPurchaseException e) {
            error = e;
            done = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
            // A cancel sets done as well, so await also returns for a cancelled flow.
            done = true;
        }
    }
}
