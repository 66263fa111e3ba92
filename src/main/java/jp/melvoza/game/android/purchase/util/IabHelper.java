/*
 * Wraps the Play Store billing service. startSetup binds it and sets mSetupDone, and query,
 * purchase and consume all go through checkReady, so setup must have succeeded first and dispose
 * ends all use. Queries and consumes run the blocking service calls on a new thread, then post
 * their listener to the main looper. A purchase starts on the caller's thread and finishes in
 * handleActivityResult. mAsyncOperation, read and written under the object's monitor, allows one
 * operation at a time, and a second start throws IllegalStateException until flagEndAsync clears
 * it.
 */
package jp.melvoza.game.android.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.game.android.purchase.StatusCode;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) for the purchase library: binds the Play Store's billing
 * service, checks that it supports billing v3, queries owned purchases and SKU details, launches the
 * buy intent and reads its result, and consumes purchases. One asynchronous operation runs at a
 * time; listeners are called on the main thread. Signatures are not checked here: the purchase
 * server checks each purchase it grants.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    /**
     * Passed as the API version to every service call, so each request targets billing v3.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Play billing's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // the helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    // Play billing's bundle keys
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    private final Context mContext;
    /**
     * Bound to the main looper, so query and consume listeners run on the main thread even though
     * their work runs on a background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * True only after Play answered OK to isBillingSupported for v3 in-app items.
     */
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mDebug;
    /**
     * Name of the running operation, or null when the slot is free.
     */
    private String mAsyncOperation;
    /**
     * Request code of the pending buy, which handleActivityResult matches against.
     */
    private int mRequestCode;
    /**
     * Non-null only while a started buy intent awaits its result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        /** @param results one per purchase, in the same order */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context) {
        // Uses the application context, so the helper holds no Activity, and bind and unbind go
        // through the same context.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    public boolean isSetup() {
        return mSetupDone;
    }

    public synchronized boolean isAsyncInProgress() {
        return mAsyncOperation != null;
    }

    /**
     * Binds Play billing and checks billing v3 support. The listener hears "Error checking for billing
     * v3 support." when Play answers that v3 is not supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // isBillingSupported runs synchronously inside the connection callback.
                        // Any response other than 0 leaves setup undone while keeping Play's code
                        // in the result.
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful."
                                : StatusCode.IAB_RESULT_UNSUPPORTTED_MESSAGE);
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The explicit package limits the bind to the Play Store's billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind is refused, the listener hears the failure at once on the caller's thread,
        // and no connection callback follows.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Flags are cleared before unbinding, so a late onServiceConnected returns early and post
        // drops pending callbacks.
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        mConnection = null;
        mService = null;
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the SKU details of those and of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // checkReady runs before flagStartAsync, so a call on an unready helper throws without
        // claiming the async slot.
        checkReady();
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    queried = queryInventory(inventory, querySkuDetails, moreSkus);
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    queried = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = queried;
                // The slot is freed before the listener is posted, so the listener may start
                // another operation at once.
                flagEndAsync();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the listener gets null, never a partly filled inventory.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }, TAG).start();
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        String continuation = null;
        // getPurchases returns owned items in pages. Each reply may carry a continuation token for
        // the next call, and the loop stops when the token is null or empty. For example, a first
        // reply with a token and a second without one means two calls.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuation);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Data and signatures are parallel lists, so the entries at index i belong to one
            // purchase.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuation));

        if (querySkuDetails) {
            // Owned SKUs come first, then each moreSkus entry not already listed, so each SKU is
            // asked for once. For example, owned [a] with moreSkus [a, b] gives [a, b].
            ArrayList<String> skus = new ArrayList<String>(inventory.getOwnedSkus());
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            // With no SKU to ask for, the details call is skipped and the result is still OK.
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList(ITEM_ID_LIST, skus);
                Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                int response = details.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
                // A malformed entry throws JSONException, which queryInventoryAsync turns into
                // IABHELPER_BAD_RESPONSE.
                for (String json : details.getStringArrayList(DETAILS_LIST)) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks Play for the buy intent of sku and starts it for result on activity. The result comes back
     * through {@link #handleActivityResult}. A refusal (e.g. item already owned) reaches the listener
     * at once with a null purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkReady();
        // The slot stays claimed after a successful launch until handleActivityResult frees it.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // Play passes extraData back as the purchase's developerPayload.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
                // The request code and listener are stored before the intent starts, so
                // handleActivityResult can match the returned result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // On every failure path, the listener reference and slot are released before the listener
        // runs, so it can retry right away.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the buy intent's result to the purchase listener.
     * @return false when the result is not the pending buy's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A foreign request code or no pending buy changes nothing and returns false, leaving the
        // result to the caller.
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        // State is cleared before the listener runs, so it may launch another purchase.
        mPurchaseListener = null;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Cancel is checked first, then a non-OK result code or missing data, then Play's code.
        // For example, RESULT_OK with RESPONSE_CODE 7 yields IabResult(7, "Problem purchasing
        // item.") and a null purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(INAPP_PURCHASE_DATA),
                        data.getStringExtra(INAPP_DATA_SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes each purchase; the listener gets one result per purchase.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkReady();
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed in list order, with one result appended each time, so
                // results line up with purchases by index. A failed consume does not stop the
                // rest.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                flagEndAsync();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }, TAG).start();
    }

    private IabResult consume(Purchase purchase) {
        // An empty or missing token is reported as IABHELPER_MISSING_TOKEN without calling Play.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            // Play's own response code is kept, so callers can tell consume failures apart.
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
                    : "Error consuming sku ") + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /** Ends the running asynchronous operation's claim; calling it with none running does nothing. */
    public synchronized void flagEndAsync() {
        // This method is public, so callers can free the slot themselves.
        mAsyncOperation = null;
    }

    private synchronized void flagStartAsync(String operation) {
        // A second operation throws instead of waiting or queueing.
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkReady() {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }

    private void post(Runnable r) {
        // Once disposed, results that are still pending never reach their listeners.
        if (!mDisposed) {
            mHandler.post(r);
        }
    }

    private void logDebug(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }
}
