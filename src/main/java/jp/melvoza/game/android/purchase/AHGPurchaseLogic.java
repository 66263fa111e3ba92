/*
 * Runs in-app coin purchases by chaining the backend PurchaseApi with Google Play billing through
 * IabHelper, and reports each outcome to an AHGPurchase.Callback. A purchase passes the limit
 * check, the spending-alert check with an optional confirm dialog, a server security key stored
 * once as a payload, the Play purchase flow, a server grant, a Play consume and a product-info
 * lookup. Most entry points first refuse work while the helper has an async operation running,
 * then start AHGPurchaseActivity. The host and internal activities and the test signature are
 * static and shared by all instances, while the helper belongs to the instance and is set up
 * lazily. Results mostly leave through the notifyCallback methods, which also finish the internal
 * activity.
 */
package jp.melvoza.game.android.purchase;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.purchase.api.PurchaseApi;
import jp.melvoza.game.android.purchase.api.PurchaseApiRequest;
import jp.melvoza.game.android.purchase.api.PurchaseApiResponse;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseExceptionModel;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.payload.PayloadDao;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.Product;
import jp.melvoza.game.android.purchase.result.ProductInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;
import jp.melvoza.game.android.purchase.util.IabHelper;
import jp.melvoza.game.android.purchase.util.IabResult;
import jp.melvoza.game.android.purchase.util.Inventory;
import jp.melvoza.game.android.purchase.util.Purchase;
import jp.melvoza.game.android.purchase.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AHGPurchaseLogic {
    /**
     * Used as the log tag and also passed into HandleErrorMessage.messageFormat and
     * AHGPurchaseExceptionModel, so it appears in the messages built for callers.
     */
    public static final String TAG = AHGPurchaseLogic.class.getSimpleName();
    /**
     * Static, so the activity given to the most recent constructor is the one every instance and
     * every static helper uses. getContext throws UninitializedException while it is null, and
     * destroy sets it back to null.
     */
    private static FragmentActivity mActivity; // SDKコンテキスト
    /**
     * Set only through setInternalActivity. It is the context used for the spending-alert dialog
     * and for launching the Play purchase flow, and clearInternalActivity finishes and drops it
     * whenever a callback is notified.
     */
    private static FragmentActivity mInternalActivity; // ActivityResult受取り用コンテキスト
    /**
     * Created on first use by executeIabHelperWithSetup and nulled by destroy, so a later call
     * builds and sets up a fresh helper.
     */
    private IabHelper mHelper; // IabHelper
    /**
     * Replaces the requested product id in purchaseLimitProcess when
     * PurchaseApi.isUseTestPurchaseProduct() is true; the replaced id then flows on to the alert
     * check, the security key request and the purchase flow.
     */
    private static final String TEST_PRODUCT_ID = "android.test.purchased"; // テスト用の商品ID
    /**
     * Sent as the purchase signature by grantCoinProcess whenever PurchaseApi.isProduction() is
     * false. It stays null until setRsaPublicKeyForTEST is called, and destroy resets it.
     */
    private static String mIinappDataSignatureForTEST; // テストする場合にきのうするRSA公開鍵のテストのための署名。

    /**
     * Constructor
     * @param activity SDKコンテキスト
     */
    AHGPurchaseLogic(FragmentActivity activity) {
        // Overwrites the shared static field, so creating a second instance redirects the first
        // one's dialogs and activity starts to the new activity.
        mActivity = activity;
    }

    /**
     * 破棄
     */
    void destroy() {
        // The order matters: the helper is released first, and initPayload runs while mActivity is
        // still set, because initPayload only logs an error and deletes nothing once mActivity is
        // null.
        Logger.d(TAG, "Destroy.");
        if (mHelper != null) {
            try {
                // A failing dispose is only logged; the finally block still nulls the helper so no
                // half-disposed helper is reused by the next billing call.
                mHelper.dispose();
            } catch (Exception ignore) {
                Logger.e(TAG, "Dispose failured.", ignore);
            } finally {
                mHelper = null; // 残っていたとしても消す。
            }
        }
        // Clears every stored security-key payload, so keys recorded before destroy no longer
        // count as duplicates in isOverlapPayload.
        initPayload();

        mIinappDataSignatureForTEST = null;

        // Finishes the internal activity if one is still open before the host activity reference
        // is dropped.
        clearInternalActivity();
        mActivity = null;
    }

    /**
     * IabHelperの準備
     * @param callback コールバック
     */
    void setup(AHGPurchase.Callback<Void> callback) {
        // Passes no listener, so once setup succeeds executeIabHelper falls through to its last
        // branch and the callback receives onSuccess(null).
        setupIabHelper(callback);
    }

    /**
     * Activityのイベント通知
     * @param requestCode コード
     * @param resultCode コード
     * @param data データ
     * @return 処理したか
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegates straight to the helper without a null check, so this requires that a billing
        // call has created mHelper and destroy has not run since; the purchase result from
        // launchPurchaseFlow reaches purchaseFlowProcess's listener only through this call.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Production環境でない場合のRSA公開鍵のテストのための署名を取得する
     * @return Production環境でない場合のRSA公開鍵のテストのための署名
     */
    static String getRsaPublicKeyForTEST() {
        return mIinappDataSignatureForTEST;
    }

    /**
     * Production環境でない場合のRSA公開鍵のテストのための署名をセットする
     * @param rsaPublicKey Production環境でない場合のRSA公開鍵のテストのための署名
     */
    static void setRsaPublicKeyForTEST(String rsaPublicKey) {
        // The stored value is read only by grantCoinProcess, and only outside production.
        mIinappDataSignatureForTEST = rsaPublicKey;
    }

    /**
     * 内部で使用するActivityをセット
     */
    static void setInternalActivity(FragmentActivity activity) {
        // Finishing the previous activity first keeps at most one internal activity alive at a
        // time.
        clearInternalActivity();
        mInternalActivity = activity;
    }

    /**
     * 内部で使用するActivityを削除
     */
    static void clearInternalActivity() {
        if(mInternalActivity != null) {
            // Every notifyCallback method calls this, so the internal activity closes as soon as
            // any operation reports success, failure or cancel.
            mInternalActivity.finish(); // ここでのContext notifyエラーはわからない。
        }
        mInternalActivity = null;
    }

    /**
     * 処理中か確認
     * @param callback callback
     * @return processing OK?
     */
    boolean checkInProgress(AHGPurchase.Callback callback) {
        // Starts as true and turns false only when a helper exists and reports an async operation;
        // in that case the failure has already been sent, so callers must stop rather than report
        // again.
        boolean isStart = true;
        if (mHelper != null && mHelper.isAsyncInProgress()) {
            String errorMessage = "AHGPurchase is running the other API.";
            // The output message is null, so notifyCallbackFailure shows no dialog for this error
            // but still logs it to Crashlytics and calls onFailure.
            AHGPurchaseException e = new AHGPurchaseException(
                    StatusCode.API_IN_PROGRESS_ERROR,
                    errorMessage,
                    null // errorMessage
            );
            notifyCallbackFailure(callback, e);
            isStart = false;
        }
        return isStart;
    }

    /**
     * 商品一覧を取得
     * @param callback コールバック
     */
    void getProductList(AHGPurchase.Callback<ProductInfo> callback) {
        // The && short-circuits: the activity is started only when nothing is running, and the
        // server request is made only when the start succeeded, since startPurchaseActivity has
        // already reported a context error otherwise.
        if (checkInProgress(callback) && startPurchaseActivity(callback)) {
            productListFromNativeApi(callback);
        }
    }

    /**
     * 商品一覧を取得し、クライアントで一覧をもとにAPI、Google共通の情報を取得して返す用
     * @param callback コールバック
     */
    void getPurchaseInfo(final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {

        // getProductList below repeats the in-progress check and the activity start;
        // FLAG_ACTIVITY_SINGLE_TOP lets the second start reuse the activity already on top instead
        // of stacking another.
        if (checkInProgress(callback) && startPurchaseActivity(callback)) {
            // 商品情報取得から変換まで
            getProductList(new AHGPurchase.Callback<ProductInfo>() {
                @Override
                public void onSuccess(ProductInfo productInfo) {
                    Product[] productList = productInfo.getProducts();

                    // An empty product array still arrives as a success from
                    // productListFromGoogle, so this is where "no matching products" becomes a
                    // failure for this entry point.
                    if (productList == null || productList.length == 0) {
                        notifyCallbackFailure(callback, new AHGPurchaseException(
                                StatusCode.API_NOT_FOUND_PRODUCTLIST_ERROR,
                                "Product List is Not Found.",
                                null
                        ));

                    } else {
                        // Each Product carries the Purchase that the inventory held for its id,
                        // and only those purchases are handed to purchaseInfo to look up SKU
                        // details.
                        List<Purchase> purchaseList = new ArrayList<Purchase>();

                        for (Product product : productList) {
                            purchaseList.add(product.getPurchase());
                        }

                        purchaseInfo(purchaseList, callback);
                    }
                }

                @Override
                public void onFailure(AHGPurchaseException e) {
                    // Every product-list failure is remapped to API_NOT_FOUND_PRODUCTLIST_ERROR
                    // with only the original message kept; the null output message means no second
                    // dialog is shown for it.
                    notifyCallbackFailure(callback, new AHGPurchaseException(
                            StatusCode.API_NOT_FOUND_PRODUCTLIST_ERROR,
                            e.getMessage(),
                            null // errorMessage
                    ));
                }

                // The product-list chain reports only success or failure, so there is no cancel to
                // forward.
                @Override
                public void onCancel() {
                    // キャンセルはなし
                }
            });
        }
    }

    /**
     * 購入処理
     * @param productId 商品ID
     * @param callback コールバック
     */
    void startPurchaseProcess(final String productId, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
        // Unlike getProductList, the activity start happens inside waitStartPurchaseActivity,
        // because the purchase chain needs the activity to be running before its alert dialog or
        // purchase flow can use it.
        if (checkInProgress(callback)) {
            waitStartPurchaseActivity(callback, true, productId);
        }
    }

    /**
     * Starts AHGPurchaseActivity on the UI thread in onPreExecute, polls
     * AHGPurchaseActivity.isActive() on a background thread, then continues on the UI thread in
     * onPostExecute. When isPurchase is true it runs the limit, alert and security-key chain for
     * productId; otherwise it loads the coin balance and productId is unused.
     */
    private void waitStartPurchaseActivity(final AHGPurchase.Callback callback, final boolean isPurchase, final String productId) {

        AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The return value is not checked here; a failed start has already notified a
                // context error, and the polling below then ends without the activity becoming
                // active.
                startPurchaseActivity(callback);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // AHGPurchaseActivityが起動するまで待つ
                int remainsWaitMSec = 10000; // 全体で10秒
                // Each pass sleeps 100 ms and subtracts 100, so the wait gives up after 100 sleeps
                // (10000 ms). For example, an activity that becomes active after about 2.3 s ends
                // the loop after roughly 23 passes and returns true.
                while (!AHGPurchaseActivity.isActive()) {
                    try {
                        Thread.sleep(100);
                        remainsWaitMSec -= 100;
                        if (remainsWaitMSec <= 0) {
                            return false;
                        }
                    } catch (InterruptedException ignore) {
                        // An interrupted wait is treated the same as a timeout, so the caller
                        // receives ACTIVITY_IS_NOT_STARTED_ERROR.
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isStartedActivity) {
                super.onPostExecute(isStartedActivity);

                if (isStartedActivity) {
                    if (isPurchase) {
                        // 消費上限チェック、セキュリティキー取得
                        AHGPurchase.AmountAlertCallback alertCallback = new AHGPurchase.AmountAlertCallback() {
                            // Called by purchaseAlertProcess only when the server flags the
                            // purchase for a spending alert; confirmMonthAmount is the amount
                            // shown in the confirmation dialog.
                            @Override
                            public void onAlert(final String productId, int confirmMonthAmount) {
                                AHGPurchaseAlertDialogFragment.OnAlertDialogListener alertDialogListener = new AHGPurchaseAlertDialogFragment.OnAlertDialogListener() {
                                    // Agreeing resumes the chain at the security-key step,
                                    // skipping the limit and alert checks that already passed.
                                    @Override
                                    public void onPositiveClick() {
                                        // メッセージ通知上でユーザが「同意」を選択したときの応答処理
                                        securityKeyProcess(productId, callback);
                                    }

                                    // Declining ends the purchase with onCancel and finishes the
                                    // internal activity.
                                    @Override
                                    public void onNegativeClick() {
                                        // 「キャンセル」を選択したときの処理
                                        notifyCallbackCancel(callback);
                                    }
                                };
                                // The dialog is attached to the internal activity's fragment
                                // manager, so without an internal activity the purchase cannot ask
                                // for confirmation and fails instead.
                                if (getInternalContext() != null) {
                                    AHGPurchaseAlertDialogFragment.showAlertDialog(getInternalContext().getSupportFragmentManager(), confirmMonthAmount, alertDialogListener);

                                } else {
                                    String errMessage = "AHGPurchaseActivity context is null.";
                                    AHGPurchaseException e = new AHGPurchaseException(
                                            91001,
                                            errMessage,
                                            HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), errMessage)
                                    );
                                    notifyCallbackFailure(callback, e);
                                }
                            }
                        };
                        // The limit check comes first; only after it succeeds does
                        // purchaseAlertProcess decide between the dialog above and going straight
                        // to the security key.
                        purchaseLimitProcess(productId, callback, alertCallback);
                    } else {
                        // コイン残高を読み込む
                        balance(callback);
                    }

                } else {
                    String errMessage = "AHGPurchaseActivity is not started.";
                    // This failure goes straight to callback.onFailure rather than through
                    // notifyCallbackFailure, so no dialog is shown, nothing is logged to
                    // Crashlytics and the internal activity is not finished here.
                    AHGPurchaseException e = new AHGPurchaseException(
                            StatusCode.ACTIVITY_IS_NOT_STARTED_ERROR,
                            errMessage,
                            HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), errMessage)
                    );
                    callback.onFailure(e);
                }
            }
        };
        // AsyncTask callbacks onPreExecute and onPostExecute run on the main thread, so execute
        // must be called from the main thread.
        checkTask.execute();
    }

    /**
     * セントラルコインの残高を取得
     * @param callback コールバック
     */
    void getBalance(AHGPurchase.Callback<Balance> callback) {
        // Reuses the purchase wait path with isPurchase false, so the balance request is made only
        // once AHGPurchaseActivity is active.
        if (checkInProgress(callback)) {
            waitStartPurchaseActivity(callback, false, null);
        }
    }

    /**
     * 未消費の商品を取得
     * @param callback コールバック
     * @param silently サイレントモード
     */
    void getUnConsumeList(AHGPurchase.Callback<Map<String, Purchase>> callback, boolean silently) {
        // silently skips starting the activity, and it is also passed to the listener so that a
        // missing inventory or a failed server response carries no output message and therefore
        // shows no dialog.
        if (checkInProgress(callback)) {
            // 未消費情報取得
            if (!silently) {
                startPurchaseActivity(callback);
            }
            // The inventory query runs whether or not the activity was started.
            unConsumePurchaseList(callback, silently);
        }
    }

    /**
     * 未消費の商品を再付与
     * 下記の処理を行う。
     * 1. queryInventoryAsync (レスポンスで getPurchaseDataList 取得)
     * 2. reGrant (上記の getOriginalJson、getSignature の情報を入力して、再付与)
     * 3. 該当商品の消費
     * @param callback コールバック
     * @param silently サイレントモード
     */
    void retryPurchase(AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, boolean silently) {
        // purchaseFlowProcess also calls this with silently true when Play reports the item as
        // already owned, so a redelivery can happen without opening the activity.
        if (checkInProgress(callback)) {
            // 未消費情報取得
            if (!silently) {
                startPurchaseActivity(callback);
            }
            // The retry path ends in a reGrant and consume for each owned coin item that the
            // server still lists.
            retryQueryInventory(callback, silently);
        }
    }

    /**
     * コンテキストを返す
     * @return コンテキスト
     */
    private static FragmentActivity getContext() {
        // Throws instead of returning null; callers such as startPurchaseActivity,
        // isOverlapPayload and notifyMessage catch the exception and turn it into a notification
        // or a log line.
        if (mActivity == null) {
            throw new UninitializedException(TAG, "Activity is null.");
        }
        return mActivity;
    }

    /**
     * 内部コンテキストを返す。
     * @return 内部コンテキスト
     */
    private static FragmentActivity getInternalContext() {
        // Returns null when no internal activity is set; callers check for null before using it.
        return (mInternalActivity == null) ? null : mInternalActivity;
    }

    /**
     * 購入用Activityを起動する
     * @return 起動できた場合はtrue
     */
    private boolean startPurchaseActivity(AHGPurchase.Callback callback) {
        boolean isSuccess;
        try {
            FragmentActivity activity = getContext();
            Intent intent = new Intent(activity, AHGPurchaseActivity.class);
            // SINGLE_TOP makes a repeated start deliver to the existing top instance instead of
            // creating another, which matters because getPurchaseInfo starts it twice.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            isSuccess = true;
        } catch (Exception e) {
            notifyContextError(callback);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * PurchaseApiRequestクラスを作成する。
     * @return PurchaseApiRequestクラス
     */
    private PurchaseApiRequest getPurchaseApiRequest() {
        // Each call builds a new request from the current auth info, so setting a product id on
        // one request does not affect later requests.
        return new PurchaseApiRequest(AHGPurchase.getAuthInfo());
    }

    /**
     * PurchaseApiクラスを作成する。
     * @return PurchaseApiクラス
     * @throws UninitializedException 未初期化例外
     */
    private PurchaseApi purchaseApi() throws UninitializedException {
        // A new PurchaseApi is created for every server call, so no request state is shared
        // between them.
        return new PurchaseApi();
    }

    void flagEndAsync() {
        // Without a helper there is no in-progress flag to clear, so nothing happens; with one,
        // checkInProgress stops blocking once the helper's flag is cleared.
        if(mHelper != null) {
            mHelper.flagEndAsync();
        }
    }

    /**
     * ペイロードが既に保存されているかを判定する。
     * 保存されていなければペイロードを保存する。
     * @param payload ペイロード
     * @param callback コールバック
     * @return 重なっている場合はtrue
     */
    private synchronized boolean isOverlapPayload(String payload, AHGPurchase.Callback callback) {
        // Returns true to stop the purchase in three cases: no host activity (a context error is
        // notified), an empty payload (only logged), or a payload already stored or a storage
        // error. Otherwise the payload is inserted and false is returned, so a given security key
        // can start the purchase flow once until initPayload clears the table. synchronized makes
        // the check and insert atomic for callers on the same instance.
        boolean isOverlap = false;

        if (mActivity == null) {
            notifyContextError(callback);
            isOverlap = true;
        } else if (TextUtils.isEmpty(payload)) {
            Logger.e(TAG, "Payload is Empty");
            isOverlap = true; // 以後の処理に進ませない
        } else {
            try {
                PayloadDao dao = new PayloadDao(getContext().getApplicationContext());
                // どのペイロードが登録されているかデバッグ
                if (Logger.isDebug()) {
                    Map<Long, String> payloadMap = dao.selectAll();
                    for (Map.Entry<Long, String> entry : payloadMap.entrySet()) {
                        Logger.d(TAG, "Saved payload: ID=" + entry.getKey() + ", PAYLOAD=" + entry.getValue());
                    }
                }
                // Check and insert happen in one locked call, so two callbacks with the same key
                // cannot both see it as new on this instance.
                if (dao.isExistPayload(payload)) {
                    Logger.d(TAG, "Payload already Exist");
                    isOverlap = true; // 以後の処理に進ませない
                } else {
                    dao.insertPayload(payload);
                    isOverlap = false;
                }
            } catch (UninitializedException e) {
                Logger.e(TAG, e.getMessage());
            } catch (Exception e) {
                // A storage error blocks the purchase rather than risking a second purchase flow
                // for the same key.
                isOverlap = true; // 以後の処理に進ませない
                Logger.e(TAG, "Save payload error occurred, payload: " + payload, e);
            }
        }
        return isOverlap;
    }

    /**
     * ペイロードの保存削除
     */
    private synchronized void initPayload() {
        // Deletes every stored payload. It runs from destroy and whenever
        // executeIabHelperWithSetup creates a new helper; any failure is only logged, so callers
        // never see an error from it.
        if (mActivity == null) {
            Logger.e(TAG, "initPayload() : Activity is null.");
        } else {
            try {
                PayloadDao dao = new PayloadDao(getContext().getApplicationContext());
                dao.deleteAll();
            } catch (UninitializedException e) {
                Logger.e(TAG, "initPayload() : " + e.getMessage());
            } catch (Exception e) {
                Logger.e(TAG, "initPayload() : Payload record can't delete all.", e);
            }
        }
    }

    /**
     * IabHelperの準備
     */
    private void setupIabHelper(AHGPurchase.Callback callback) {
        // An empty parameter with no listener makes this a setup-only call that ends in
        // onSuccess(null).
        executeIabHelperWithSetup(callback, null, null, null, new IabParameter());
    }

    /**
     * リトライ処理。未消費の商品を取得する。
     *
     * @param callback コールバック
     * @param silently サイレントモード
     */
    private void unConsumePurchaseList(AHGPurchase.Callback<Map<String, Purchase>> callback, boolean silently) {
        // The query listener cross-checks the Play inventory against the server product list and
        // reports the owned items as a map.
        executeIabHelperWithSetup(
                callback,
                new UnConsumeListInventoryFinishedListener(callback, silently),
                null,
                null,
                new IabParameter());
    }

    /**
     * リトライ処理。未消費の商品を取得し、取得された商品を消費直前までの処理をやり直す。
     * @param callback コールバック
     * @param silently サイレントモード
     */
    private void retryQueryInventory(AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, boolean silently) {
        // The query listener finds owned items that the server still lists and sends them to
        // grantCoinProcess in retry mode.
        executeIabHelperWithSetup(
                callback,
                new RetryQueryInventoryFinishedListener(callback, silently),
                null,
                null,
                new IabParameter());
    }

    /**
     * 商品一覧の取得
     * @param purchaseList 購入済みの商品一覧
     * @param callback コールバック
     */
    private void purchaseInfo(final List<Purchase> purchaseList, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
        // Builds a map from each purchase's SKU to a PurchaseInfo filled from Play SKU details, by
        // querying the inventory for exactly those SKUs.
        if (purchaseList == null) {
            notifyCallbackFailure(callback, new AHGPurchaseException(
                    StatusCode.API_INTERNAL_ERROR,
                    "Purchase List that got args is null.",
                    null // errorMessage
            ));

        } else {
            IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // A successful result with a null inventory is treated as a failure as well,
                    // and the failure carries the helper's result message.
                    if (result.isSuccess() && inventory != null) {
                        PurchaseInfo purchaseInfo;
                        Map<String, PurchaseInfo> purchaseInfoMap = new HashMap<String, PurchaseInfo>();

                        for (Purchase purchase : purchaseList) {
                            String productId = purchase.getSku();

                            // A SKU without details still gets an entry, holding a PurchaseInfo
                            // built by the no-argument constructor. For example, purchases for A
                            // and B where only A has details yield {A: filled info, B: default
                            // info}.
                            if (inventory.hasSkuDetails(productId)) {
                                SkuDetails skuDetails = inventory.getSkuDetails(productId);

                                // Order type and order id come from the purchase, while SKU, type,
                                // price, title and description come from Play's SKU details; the
                                // price is cleaned by getPriceFromSkuDetail.
                                purchaseInfo = new PurchaseInfo(
                                        purchase.getItemType(),
                                        purchase.getOrderId(),
                                        skuDetails.getSku(),
                                        skuDetails.getType(),
                                        getPriceFromSkuDetail(skuDetails),
                                        skuDetails.getTitle(),
                                        skuDetails.getDescription(),
                                        null // errorMessage
                                );

                                Logger.d(TAG, "purchaseInfo() OK : " + purchaseInfo);
                            } else {
                                purchaseInfo = new PurchaseInfo();
                                Logger.d(TAG, "purchaseInfo() NG : " + purchaseInfo);
                            }

                            // Two purchases with the same SKU share one key, so the later one
                            // replaces the earlier entry.
                            purchaseInfoMap.put(productId, purchaseInfo);
                        }
                        // A null message means no success dialog is shown from here;
                        // consumeProcess shows its own success dialog before calling this method.
                        notifyCallbackSuccess(callback, purchaseInfoMap, null); // errorMessage

                    } else {
                        notifyCallbackFailure(callback, new AHGPurchaseException(
                                StatusCode.API_GOOGLE_RESULT_ERROR,
                                result.getMessage(),
                                HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), "Inventory of Querying Result is Null")
                        ));
                    }
                }
            };

            // These SKUs are the extra items the inventory query asks Play to describe.
            List<String> productIdList = new ArrayList<String>();

            for (Purchase purchase : purchaseList) {
                productIdList.add(purchase.getSku());
            }

            // IabParameter takes, in order, the purchase list, the activity, the product ids and
            // the payload; only the ids are needed for a query.
            IabParameter param = new IabParameter(
                    null, // purchase
                    null, // activity
                    productIdList, // productIdList
                    null // payload
            );
            executeIabHelperWithSetup(callback, listener, null, null, param);
        }
    }

    /**
     * Native API で、商品リストを取得
     * @param callback コールバック
     */
    private void productListFromNativeApi(AHGPurchase.Callback<ProductInfo> callback) {
        AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                    @Override
                    public void onInternalFinished(PurchaseApiResponse[] resultArray) {
                        // Only the first response is read; a null or empty array leaves response
                        // null and is reported as a failure.
                        PurchaseApiResponse response = null;
                        if(resultArray != null && resultArray.length > 0) {
                            response = resultArray[0];
                        }
                        // ステータスを判定(200)
                        if (response != null && response.getStatus() == StatusCode.HTTP_STATUS_SUCCESS) {
                            // 成功
                            productListFromGoogle(response, callback);

                        } else {
                            // 失敗
                            notifyCallbackFailure(callback,
                                new AHGPurchaseException(
                                     AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                             TAG, response, null)));
                        }
                    }
                };
        // On a 200 response the chain continues with productListFromGoogle, which needs the
        // server's product list to know which SKUs to query.
        PurchaseApi purchaseApi = purchaseApi();
        purchaseApi.productList(getPurchaseApiRequest(), listener);

    }
    /**
     * Google API で、商品リストを取得(商品リストAPIのレスポンスを用いる)
     * @param callback コールバック
     */
    private void productListFromGoogle(PurchaseApiResponse response, AHGPurchase.Callback<ProductInfo> callback) {
        // Keeps only products that both the server list and Play know, and whose server JPY price
        // equals Play's cleaned price. For example, server 1200 with Play "￥1,200" (cleaned to
        // "1200") is kept, while Play "￥1,100" drops the product.
        IabHelper.QueryInventoryFinishedListener listener =
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                        // Both a successful result and a non-null inventory are required before
                        // any product is built.
                        if (result.isSuccess() && inventory != null) {
                            // 全てが SUCCESS
                            ProductInfo productInfo = new ProductInfo();
                            // Campaign info is copied even when no product survives the filter,
                            // and an empty product array is still reported as success.
                            productInfo.setCampaignInfo(response.getCampaignInfo());
                            List<Product> productList = new ArrayList<Product>();
                            // 3 者の情報が揃うやつのみを Product[] として生成
                            PurchaseApiResponse.ProductList[] apiProductList = response.getProductLists();
                            for (PurchaseApiResponse.ProductList elm : apiProductList) {
                                String productId = elm.getProductId();
                                // Products without Play SKU details are skipped silently rather
                                // than failing the whole list.
                                if (inventory.hasSkuDetails(productId)) {
                                    // 全要素が揃う場合
                                    if (elm.getPriceJPY().toString()
                                         .equals(getPriceFromSkuDetail(
                                              inventory.getSkuDetails(productId)))) {
                                        // The attached purchase is whatever the inventory holds
                                        // for that id, which the caller of getPurchaseInfo later
                                        // reads.
                                        productList.add(new Product(
                                                    elm.getProductId(),
                                                    elm.getAmount(),
                                                    elm.getPriceJPY(),
                                                    inventory.getPurchase(productId)));
                                    }
                                }
                            }
                            // 3 者の情報が揃うやつのみを Product[] する
                            productInfo.setProducts(productList.toArray(new Product[productList.size()])); // 揃っている商品のみの一覧

                            // Success carries the filtered ProductInfo; getPurchaseInfo treats an
                            // empty product array as its own failure.
                            notifyCallbackSuccess(callback, productInfo, null); // errorMessage
                        } else {
                            // 失敗
                            notifyCallbackFailure(callback, new AHGPurchaseException(
                                    StatusCode.API_GOOGLE_RESULT_ERROR,
                                    result.getMessage(),
                                    HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), result.getMessage())
                            ));
                        }
                    }
                };

        // Every server product id is queried, including ones later filtered out by the price
        // match.
        List<String> productList = new ArrayList<String>();
        PurchaseApiResponse.ProductList[] apiProductList = response.getProductLists();
        for (PurchaseApiResponse.ProductList product : apiProductList) {
            productList.add(product.getProductId());
        }

        IabParameter param = new IabParameter(
                null, // purchase
                null, // activity
                productList, // productIdList
                null // payload
        );
        executeIabHelperWithSetup(callback, listener, null, null, param);
    }

    /**
     * コイン残高を取得
     * @param callback コールバック
     */
    private void balance(AHGPurchase.Callback<Balance> callback) {
        // The request needs only the auth info; accountInfo returns the balances and account
        // flags.
        PurchaseApiRequest request = getPurchaseApiRequest();

        AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                    @Override
                    public void onInternalFinished(PurchaseApiResponse[] resultArray) {
                        PurchaseApiResponse response = null;
                        if(resultArray != null && resultArray.length > 0) {
                            response = resultArray[0];
                        }
                        // ステータスを判定(200)
                        if (response != null && response.getStatus() == StatusCode.HTTP_STATUS_SUCCESS) {

                            // 成功
                            Balance balance = new Balance(
                                    response.getAccountInfo().getBalance(),
                                    response.getAccountInfo().getPurchasedBalance(),
                                    response.getAccountInfo().getEarnedBalance(),
                                    response.getAccountInfo().isClosed(),
                                    response.getAccountInfo().isDisabled()
                            );
                            // The Balance is built from the first response's account info, with
                            // total, purchased and earned balance plus the closed and disabled
                            // flags, and no dialog is shown.
                            notifyCallbackSuccess(callback, balance, null); // errorMessage

                        } else {
                            // 失敗
                            notifyCallbackFailure(callback,
                                new AHGPurchaseException(
                                     AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                             TAG, response, null)));
                        }
                    }
                };
        // A failure response or an empty result goes through AHGPurchaseExceptionModel, which
        // builds the status and messages from the response.
        PurchaseApi purchaseApi = purchaseApi();
        purchaseApi.accountInfo(request, listener);
    }

    /**
     * 消費上限チェック
     * Native API では、適切な値が送信されていることを期待する。
     *
     * @param productId productId
     * @param callback コールバック
     * @param alertCallback 消費上限アラートコールバック
     */
    private void purchaseLimitProcess(final String productId, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, final AHGPurchase.AmountAlertCallback alertCallback) {
        final String purchaseProductId;
        // In test mode the test id is used for every later step, so the alert, the security key
        // and the Play purchase flow all see the test id, not the caller's productId.
        if (PurchaseApi.isUseTestPurchaseProduct()) {
            // テスト用の商品IDを利用
            purchaseProductId = TEST_PRODUCT_ID;

        } else {
            purchaseProductId = productId;
        }

        // The limit request is scoped to the chosen product id.
        PurchaseApiRequest limitRequest = getPurchaseApiRequest();
        limitRequest.setProductId(purchaseProductId);

        AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                    @Override
                    public void onInternalFinished(PurchaseApiResponse[] responses) {
                        PurchaseApiResponse response = null;
                        if(responses != null && responses.length > 0) {
                            response = responses[0];
                        }
                        // ステータスを判定(200)
                        if (response != null && response.getStatus() == 200) {
                            // 成功
                            purchaseAlertProcess(purchaseProductId, callback, alertCallback);
                        } else {
                            // 失敗
                            notifyCallbackFailure(callback,
                                    new AHGPurchaseException(
                                            AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                                    TAG, response, null)));
                        }
                    }
                };
        // On a 200 response the chain moves to the alert check for the same id; on any other
        // status the server's error is reported and the purchase stops.
        PurchaseApi purchaseApi = purchaseApi();
        purchaseApi.purchaseLimit(limitRequest, listener);
    }

    /**
     * 消費上限アラートチェック
     * @param productId プロダクトID
     * @param callback コールバック
     * @param alertCallback 消費上限アラートコールバック
     */
    private void purchaseAlertProcess(final String productId, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, final AHGPurchase.AmountAlertCallback alertCallback) {
        // Needs a 200 status and alert info; missing alert info counts as failure. When the info
        // says alert, alertCallback shows the confirmation dialog; otherwise the chain goes
        // straight to the security key.
        PurchaseApiRequest alertRequest = getPurchaseApiRequest();
        alertRequest.setProductId(productId);
        AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                    @Override
                    public void onInternalFinished(PurchaseApiResponse[] responses) {
                        PurchaseApiResponse response = null;
                        if(responses != null && responses.length > 0) {
                            response = responses[0];
                        }
                        // ステータスを判定(200)
                        if (response != null && response.getStatus() == 200 && response.getAlertAmountInfo() != null) {
                            // confirmMonthAmount is handed to the dialog unchanged, so its meaning
                            // comes from the server.
                            if (response.getAlertAmountInfo().isAlert()) {
                                // アラートの場合
                                alertCallback.onAlert(productId, response.getAlertAmountInfo().getConfirmMonthAmount());
                            } else {
                                // アラートじゃない場合、セキュリティキー取得処理
                                securityKeyProcess(productId, callback);
                            }

                        } else {
                            // 失敗
                            notifyCallbackFailure(callback,
                                    new AHGPurchaseException(
                                            AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                                    TAG, response, null)));
                        }
                    }
                };
        // The request carries the product id that purchaseLimitProcess resolved, including the
        // test id in test mode.
        PurchaseApi purchaseApi = purchaseApi();
        purchaseApi.purchaseAlertAmount(alertRequest, listener);
    }

    /**
     * セキュリティキー取得処理
     * @param productId プロダクトID
     * @param callback コールバック
     */
    private void securityKeyProcess(final String productId, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
        // Fetches a server security key that becomes the developer payload of the Play purchase
        // and is later sent back with the grant.
        PurchaseApiRequest securityRequest = getPurchaseApiRequest();
        securityRequest.setProductId(productId);
        AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                    @Override
                    public void onInternalFinished(PurchaseApiResponse[] responses) {
                        PurchaseApiResponse response = null;
                        if(responses != null && responses.length > 0) {
                            response = responses[0];
                        }
                        // ステータスを判定(200)
                        if (response != null && response.getStatus() == 200) {
                            // The key must be non-empty and not stored before; isOverlapPayload
                            // records it on first sight, so the same key cannot launch a second
                            // purchase flow.
                            String securityKey = response.getSecurityKey();
                            if (isOverlapPayload(securityKey, callback)) {
                                // When the key is refused no callback is notified, so the caller's
                                // callback does not fire for this purchase.
                                Logger.d(TAG, "Security Key OverlapPayload:" + securityKey);
                                // クライアント側にはなにも返さない。
                            } else {
                                // The key passed here is read back by grantCoinProcess through
                                // getDeveloperPayload and sent as the security key.
                                purchaseFlowProcess(productId, response.getSecurityKey(), callback);
                            }

                        } else {
                            // 失敗
                            notifyCallbackFailure(callback,
                                    new AHGPurchaseException(
                                            AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                                    TAG, response, null)));
                        }
                    }
                };
        PurchaseApi purchaseApi = purchaseApi();
        purchaseApi.securityKey(securityRequest, listener);
    }

    /**
     * 購入処理
     * @param productId プロダクトID
     * @param payload セキュリティキー
     * @param callback コールバック
     */
    void purchaseFlowProcess(String productId, String payload, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
        // checkIabResult reports cancel and error results itself and lets successes and
        // already-owned (7) through.
        IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                // The comment string is used as the user-facing prefix for any error message
                // checkIabResult builds.
                if (checkIabResult(result, callback, RString.errorGooglePurchase())) {

                    // Already-owned is handled by a silent retry, which grants and consumes the
                    // existing unconsumed purchase instead of buying again.
                    if (result.getResponse() == 7) { // ITEM_ALREADY_OWNED
                        // 購入済みの場合は再付与処理を行う
                        Logger.w(TAG, "purchaseFlowProcess#onIabPurchaseFinished : IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                        // retryPurchase runs checkInProgress first, so it reports
                        // API_IN_PROGRESS_ERROR instead of retrying whenever the helper still has
                        // an async operation running.
                        retryPurchase(callback, true);

                    } else if (purchase == null) {
                        // Purchase Nullエラー
                        notifyCallbackFailure(callback, new AHGPurchaseException(
                                StatusCode.API_INTERNAL_ERROR,
                                "Purchase Data that comes from GooglePlay is null.",
                                HandleErrorMessage.messageFormat(TAG, RString.errorGooglePurchase(), "Purchase Data that comes from GooglePlay is null.")
                        ));

                    } else {
                        // 正常の場合はコインの付与処理
                        grantCoinProcess(Arrays.asList(purchase), callback, false);
                    }
                }
            }
        };

        // The purchase flow launches from the internal activity; when none is set,
        // executeIabHelper reports a context error instead.
        IabParameter param = new IabParameter(
                null,
                getInternalContext(),
                Arrays.asList(productId),
                payload
        );
        // Only the purchase listener is given, so executeIabHelper takes its launchPurchaseFlow
        // branch.
        executeIabHelperWithSetup(
                callback,
                null,
                listener,
                null,
                param);
    }

    /**
     * セントラルコイン付与
     * @param purchases 購入済み商品モデルリスト
     * @param callback コールバック
     * @param retry リトライモード
     */
    void grantCoinProcess(final List<Purchase> purchases, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, final boolean retry) {
        // Collects one Purchase for each 200 response that parses, and fails only when none
        // succeeded. For example, statuses 200, 500, 200 send two purchases to consume and ignore
        // the 500; a null or empty array, or only failures, reports a failure built from the last
        // failing response, or from null when there was none.
        AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                    @Override
                    public void onInternalFinished(PurchaseApiResponse[] responses) {
                        boolean isAllError = true; // 全てエラーの場合はエラー
                        List<Purchase> purchases = new ArrayList<Purchase>();
                        PurchaseApiResponse errorResponse = null;
                        // 個々の 購入レスポンス SUCCESSES を判定
                        if(responses != null) {
                            for (PurchaseApiResponse response : responses) {
                                if(response.getStatus() == 200) {
                                    try {
                                        // The server's purchase data is parsed as an "inapp"
                                        // purchase without a signature; a JSONException marks only
                                        // that response as failed.
                                        purchases.add(new Purchase(
                                                "inapp",
                                                response.getInappPurchaseData(),
                                                null
                                        ));
                                        isAllError = false;
                                    } catch (JSONException e) {
                                        errorResponse = response;
                                    }
                                } else {
                                    errorResponse = response;
                                }
                            }
                        }
                        // Partial success counts as success, so individual server failures are not
                        // reported to the caller.
                        if(isAllError) { // 全てエラーの場合のみ失敗
                            notifyCallbackFailure(callback,
                                    new AHGPurchaseException(
                                            AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                                    TAG, errorResponse, null)));
                        } else {
                            // Only purchases the server accepted are consumed on Play, which keeps
                            // rejected ones unconsumed for a later retry.
                            consumeProcess(purchases, callback);
                        }
                    }
                };

        PurchaseApiRequest purchaseRequest = getPurchaseApiRequest();
        List<PurchaseApiRequest.PurchaseData> list = new ArrayList<PurchaseApiRequest.PurchaseData>();

        // One PurchaseData per purchase carries its SKU, the original JSON from Play, a signature
        // and the developer payload as the security key.
        for (Purchase elm : purchases) {
            PurchaseApiRequest.PurchaseData data = purchaseRequest.newPurchaseData();

            data.setProductId(elm.getSku());
            data.setInappPurchaseData(elm.getOriginalJson());
            // ご検証環境では自由にテストができるように、送信する署名を分岐させる
            if (PurchaseApi.isProduction()) {
                data.setInappDataSignature(elm.getSignature());
            } else {
                data.setInappDataSignature(mIinappDataSignatureForTEST);
            }
            data.setSecurityKey(elm.getDeveloperPayload());

            list.add(data);
        }
        purchaseRequest.setPurchaseDataList(list);

        PurchaseApi purchaseApi = purchaseApi();
        // Retry mode uses reGrant for purchases found unconsumed in the inventory; a fresh
        // purchase uses grant.
        if(retry) {
            purchaseApi.reGrant(purchaseRequest, listener);
        } else {
            purchaseApi.grant(purchaseRequest, listener);
        }
    }

    /**
     * 購入済み商品の消費
     * @param purchases 購入済み商品モデルリスト
     * @param callback コールバック
     */
    void consumeProcess(List<Purchase> purchases, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {

        // A null or empty list fails with API_UNCONSUMED_ERROR before any Play call is made.
        if (purchases == null || purchases.size() == 0) {
            // Purchaseデータが null
            notifyCallbackFailure(callback, new AHGPurchaseException(
                    StatusCode.API_UNCONSUMED_ERROR,
                    "Purchases List is Empty.",
                    null // errorMessage
            ));
        } else {
            // results are matched to purchases by index through counter, so both lists must be in
            // the same order. For example, results [ok, failed] keep only the first purchase and
            // record the second as {"response", "message"} in the JSON array.
            IabHelper.OnConsumeMultiFinishedListener listener = new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    List<Purchase>  purchaseList = new ArrayList<Purchase>();
                    // 個々のConsume リスポンスを SUCCESSES を判定
                    boolean isAllError = true; // 全てエラーの場合はエラー
                    int counter = 0;
                    JSONArray errorMessage = new JSONArray();
                    for (IabResult result : results) {
                        if (result.isSuccess()) {
                            purchaseList.add(purchases.get(counter));
                            isAllError = false;

                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("response", result.getResponse());
                                jsonObject.put("message", result.getMessage());
                                errorMessage.put(jsonObject);
                            } catch (JSONException e) {
                                Logger.e(TAG, e.getMessage(), e);
                            }
                        }
                        counter++;
                    }
                    // Only all-failed consumes are reported as failure, with the JSON array of
                    // responses and messages as the message.
                    if (isAllError) {
                        // クライアント側に失敗を返す
                        notifyCallbackFailure(callback, new AHGPurchaseException(
                                StatusCode.API_UNCONSUMED_ERROR,
                                errorMessage.toString(),
                                HandleErrorMessage.messageFormat(TAG, RString.errorGrant(), errorMessage.toString())
                        ));
                    } else {
                        // クライアント側に成功したことを伝える。
                        notifyMessage(RString.successCoinPurchase(), false);
                        // The success dialog is shown first, then the consumed purchases are
                        // looked up so the callback receives their PurchaseInfo map.
                        purchaseInfo(purchaseList, callback);
                    }
                }
            };

            // Only the purchase list is needed for a consume.
            IabParameter param = new IabParameter(purchases, null, null, null );
            // Only the consume listener is given, so executeIabHelper takes its consumeAsync
            // branch.
            executeIabHelperWithSetup(callback, null, null, listener, param);
        }
    }

    /**
     * IabHelperを起動して任意の処理を実行する。起動時に未起動なら起動処理をする。
     * @param callback コールバック
     * @param inventoryListener 商品取得コールバック
     * @param purchaseFinishedListener 購入コールバック
     * @param consumeMultiFinishedListener 消費コールバック
     * @param param IabHelperパラメータ
     */
    private void executeIabHelperWithSetup(
            final AHGPurchase.Callback callback,
            final IabHelper.QueryInventoryFinishedListener inventoryListener,
            final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener,
            final IabHelper.OnConsumeMultiFinishedListener consumeMultiFinishedListener,
            final IabParameter param
    ) {

        // Every billing call goes through here. It creates the helper if needed, runs its
        // asynchronous setup once, then hands the request to executeIabHelper either at once or
        // from the setup callback.
        if (mActivity == null) {
            notifyContextError(callback);

        } else {
            if (mHelper == null) {
                Logger.d(TAG, "IabHelper is Null.");
                // A new helper means a fresh billing session, so stored payloads are cleared
                // before it is created.
                initPayload();

                try {
                    // When construction fails, mHelper stays null, so the next call tries again
                    // from scratch.
                    mHelper = new IabHelper(getContext());

                } catch (Exception e) {
                    notifyContextError(callback);
                    return;
                }
                // Helper debug logging follows AHGPurchase.isDebug.
                mHelper.enableDebugLogging(AHGPurchase.isDebug());
            }

            // Once a setup has succeeded, later calls skip straight to the requested operation.
            if (mHelper.isSetup()) {
                Logger.d(TAG, "Setup already finished.");
                executeIabHelper(callback, inventoryListener, purchaseFinishedListener, consumeMultiFinishedListener, param);

            } else {
                Logger.d(TAG, "IabHelper Starting setup.");
                try {
                    // The request continues only from this callback, so a request made before
                    // setup finishes waits for it.
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            Logger.d(TAG, "IabHelper Setup finished.");

                            // The status defaults to API_GOOGLE_ACCOUNT_ERROR. It becomes API_GOOGLE_UNSUPPORTED_ERROR
                            // only when the helper reports that billing v3 is not supported.
                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                int apiStatus = StatusCode.API_GOOGLE_ACCOUNT_ERROR;
                                if (StatusCode.IAB_RESULT_UNSUPPORTTED_MESSAGE.equals(result.getMessage())) {
                                    apiStatus = StatusCode.API_GOOGLE_UNSUPPORTED_ERROR;
                                }
                                // The message keeps the helper's own text so the failure cause
                                // reaches both the log and the output message.
                                String message = "Problem setting up in-app billing: " + result.getMessage();
                                Logger.d(TAG, "Problem setting up in-app billing: " + result);

                                notifyCallbackFailure(callback, new AHGPurchaseException(
                                        apiStatus,
                                        message,
                                        HandleErrorMessage.messageFormat(TAG, RString.errorGoogleSetup(), message)
                                ));

                            } else {
                                Logger.d(TAG, "Setup successful.");

                                executeIabHelper(callback, inventoryListener, purchaseFinishedListener, consumeMultiFinishedListener, param);
                            }
                        }
                    });

                } catch (NullPointerException e) {
                    // java.lang.NullPointerException attempt to write to null array
                    Logger.e(TAG, "Don't run in the emulator? Can't run in the emulator.");
                    // A NullPointerException thrown while setup starts is reported as
                    // API_OTHER_ERROR with a setup error message for the user.
                    notifyCallbackFailure(callback, new AHGPurchaseException(
                            StatusCode.API_OTHER_ERROR,
                            "Problem setting up in-app billing: Don't run in the emulator? Can't run in the emulator.",
                            HandleErrorMessage.messageFormat(TAG, RString.errorGoogleSetup(), "Problem setting up in-app billing: Don't run in the emulator? Can't run in the emulator.")
                    ));
                }
            }
        }
    }

    /**
     * IabHelperを起動して任意の処理を実行する。IabHelperはセットアップ済みである。
     * @param callback コールバック
     * @param inventoryListener 商品取得コールバック
     * @param purchaseFinishedListener 購入コールバック
     * @param consumeMultiFinishedListener 消費コールバック
     * @param param IabHelperパラメータ
     */
    private void executeIabHelper(final AHGPurchase.Callback callback,
                                  final IabHelper.QueryInventoryFinishedListener inventoryListener,
                                  final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener,
                                  final IabHelper.OnConsumeMultiFinishedListener consumeMultiFinishedListener,
                                  final IabParameter param) {
        // Re-checks what executeIabHelperWithSetup already ensured, so a call made without setup
        // fails with API_INTERNAL_ERROR instead of reaching the helper.
        if (mActivity == null || mHelper == null || !mHelper.isSetup()) {
            // このメソッドコール前に起動チェックしているので基本通らない。
            Logger.e(TAG, "IabHelper is not setup. Call executeIabHelperWithSetup before this.");
            notifyCallbackFailure(callback, new AHGPurchaseException(
                    StatusCode.API_INTERNAL_ERROR,
                    "IabHelper is not setup. Call executeIabHelperWithSetup before this.",
                    HandleErrorMessage.messageFormat(TAG, RString.errorOtherInquiry(), "IabHelper is not setup. Call executeIabHelperWithSetup before this.")
            ));

        } else {
            // Exactly one operation runs per call, chosen by the first non-null listener in the
            // order inventory, purchase, consume; callers pass only one. An IllegalStateException
            // from the helper in any branch is reported as API_GOOGLE_STATE_ERROR.
            if (inventoryListener != null) {
                Logger.d(TAG, "executeIabHelper: queryInventoryAsync() " + param.toString());
                try {
                    // The true flag asks for SKU details as well as purchases, which purchaseInfo,
                    // productListFromGoogle and the retry listener read.
                    mHelper.queryInventoryAsync(true, param.getProductIds(), inventoryListener);
                } catch (IllegalStateException e) {
                    notifyStateError(callback, e);
                }

            } else if (purchaseFinishedListener != null) {
                Logger.d(TAG, "executeIabHelper: launchPurchaseFlow() " + param.toString());
                try {
                    // The purchase flow needs an activity to show Play's purchase screen, so a
                    // missing one becomes a context error.
                    if (param.getActivity() != null) {
                        // Only the first product id is purchased, and the result returns through
                        // handleActivityResult under PURCHASE_REQUEST_CODE.
                        mHelper.launchPurchaseFlow(
                                param.getActivity(),
                                param.getProductIds().get(0),
                                AHGPurchase.PURCHASE_REQUEST_CODE, // リクエストコード
                                purchaseFinishedListener,
                                param.getPayload()
                        );

                    } else {
                        Logger.e(TAG, "executeIabHelper purchase param or activity is null.");
                        notifyContextError(callback);
                    }

                } catch (IllegalStateException e) {
                    notifyStateError(callback, e);
                }

            } else if (consumeMultiFinishedListener != null) {
                Logger.d(TAG, "executeIabHelper: consumeAsync() " + param.toString());
                try {
                    // The listener receives the purchases and the per-purchase results in matching
                    // order, as consumeProcess assumes.
                    mHelper.consumeAsync(param.getPurchaseList(), consumeMultiFinishedListener);
                } catch (IllegalStateException e) {
                    notifyStateError(callback, e);
                }

            } else {
                // No listener means a setup-only call, which succeeds with a null result.
                notifyCallbackSuccess(callback, null, null); // errorMessage
            }
        }
    }

    /**
     * IABリザルトを評価する。
     * ITEM_ALREADY_OWNED の場合はtrueとなる。
     *
     * @param result IabResult
     * @param callback コールバック
     * @param comment errorMessageクライアント側基本同じ文章が来る。
     *
     * @return 正常ならtrue, 異常ならfalse
     */
    private boolean checkIabResult(
            IabResult result,
            final AHGPurchase.Callback callback,
            String comment) {
        // The checks run in order: missing helper, user cancel, already-owned (7), error (6), any
        // other failure, else success. Already-owned must come before isFailure because it is not
        // a success code and would otherwise be reported as a failure.
        boolean ok = false;
        // A null comment becomes an empty prefix in the formatted message.
        String message = (comment == null) ? "" : comment;

        if (mHelper == null) {
            Logger.e(TAG, "Helper is null.");
            notifyCallbackFailure(callback, new AHGPurchaseException(
                    StatusCode.API_GOOGLE_STATE_ERROR,
                    "Helper is null.",
                    HandleErrorMessage.messageFormat(TAG, message, "Helper is null.")
            ));

        } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Logger.w(TAG, "User canceled.");

            // 画面遷移せず、キャンセルした場合はユーザ側に伝える。
            if (callback != null) {
                // A user cancel shows no dialog and is not logged to Crashlytics, but it still
                // reaches onFailure, not onCancel.
                notifyCallbackFailure(callback, new AHGPurchaseException(
                        StatusCode.API_GOOGLE_RESULT_ERROR,
                        "User canceled. result:[" + result + "]",
                        HandleErrorMessage.messageFormat(TAG, message, result.getMessage())
                ), false, false);
            }

        } else if (result.getResponse() == 7) { // ITEM_ALREADY_OWNED
            Logger.e(TAG, "Item already owned. query inventory check.");
            // true here tells the caller to handle the already-owned case itself.
            ok = true;

        } else if (result.getResponse() == 6) { // ERROR
            Logger.e(TAG, "Iab result error.");

            // Iabリザルトエラーの情報をクライアント側に伝える。
            if (callback != null) {
                // The error dialog and the callback are skipped when callback is null, while the
                // log line above is still written.
                notifyCallbackFailure(callback, new AHGPurchaseException(
                        StatusCode.API_GOOGLE_RESULT_ERROR,
                        "Iab result error. result:[" + result + "]",
                        HandleErrorMessage.messageFormat(TAG, message, result.getMessage())
                ));
            }

        } else if (result.isFailure()) {
            Logger.e(TAG, "IabResult is Failure. result:[" + result + "]");

            // Queryで何かの原因で失敗したことをクライアント側に伝える。
            notifyCallbackFailure(callback, new AHGPurchaseException(
                    StatusCode.API_GOOGLE_RESULT_ERROR,
                    "IabResult is Failure. result:[" + result + "]",
                    HandleErrorMessage.messageFormat(TAG, message, result.getMessage())
            ));

        } else {
            // Only results that passed every check above count as success.
            ok = true;
        }
        return ok;
    }

    /**
     * @param sku SkuDetailsクラスからpriceタグを取得して、数字部分だけを取り出し返す。
     * @return 「￥」と「,」を削除した文字列 文字列
     */
    public static String getPriceFromSkuDetail(SkuDetails sku) {
        // Removes the full-width yen sign and commas, then keeps the text only if it parses as an
        // int. For example, "￥1,200" becomes "1200", while "$1.99" or a value beyond int range
        // fails the parse and yields "". A null sku also yields "", which never equals a server
        // price string.
        String result = "";
        if (sku != null) {
            String price = sku.getPrice();
            try {
                price = price.replace("\uffe5", "");
                price = price.replace(",", "");
                // The parsed value is discarded; the parse only validates that the remaining text
                // is a whole number.
                Integer.parseInt(price);
                result = price;
            } catch (NumberFormatException ignore) {
                // 基本的にここに来ることはない
            }
        }
        return result;
    }

    /**
     * クライアントにContextエラーを通知する。
     *
     * callback.onFailure
     * @param callback コールバック
     */
    static void notifyContextError(final AHGPurchase.Callback callback) {
        // クライアントに通知
        notifyCallbackFailure(
                callback,
                new AHGPurchaseException(
                        StatusCode.API_UNINITIALIZED_ERROR,
                        "Activity is dead. ",
                        HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), "Activity is dead. ")
                ),
                false, true
        );
    }

    /**
     * クライアントにStateエラーを通知する。
     *
     * callback.onFailure
     * @param callback コールバック
     * @param e Throwable
     */
    static void notifyStateError(final AHGPurchase.Callback callback, Throwable e) {
        // クライアントに通知
        String message = "Illegal state error occurred in IabHelper: " + e.getMessage();
        // The IabHelper exception is kept as the cause, and the two-argument notifyCallbackFailure
        // shows a dialog and logs to Crashlytics.
        notifyCallbackFailure(
                callback,
                new AHGPurchaseException(
                        StatusCode.API_GOOGLE_STATE_ERROR,
                        message,
                        HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), message),
                        e
                )
        );
    }

    /**
     * クライアントにエラーメッセージ通知と、ログを送信する。
     *
     * callback.onFailure
     * @param callback コールバック
     * @param e AHGPurchaseException
     */
    static void notifyCallbackFailure(AHGPurchase.Callback callback, AHGPurchaseException e) {
        // Defaults to showing the dialog and logging to Crashlytics.
        notifyCallbackFailure(callback, e, true, true);
    }

    /**
     * クライアントにエラーメッセージ通知と、ログを送信する。
     * @param callback コールバック
     * @param e AHGPurchaseException
     * @param isShowDialog エラーダイアログを表示するかどうか
     * @param isLogCrashlytics Crashlyticsにエラーログを送信するかどうか
     */
    static void notifyCallbackFailure(AHGPurchase.Callback callback, AHGPurchaseException e, boolean isShowDialog, boolean isLogCrashlytics) {
        // The steps run in order: log, finish the internal activity, optionally log to
        // Crashlytics, optionally show a dialog, then call onFailure; a null callback only skips
        // the last step.
        Logger.e(TAG, "[AHGPurchase] Callback in FAILURE. " + e.getMessage());

        // The error dialog is shown on the host activity through getContext, so finishing the
        // internal activity first does not hide it.
        clearInternalActivity();

        // クライアントに通知
        if (isLogCrashlytics) {
            Crashlytics.getInstance().core.logException(e);
        }
        // Exceptions built with a null or empty output message show no dialog even when
        // isShowDialog is true.
        if (isShowDialog && !TextUtils.isEmpty(e.getOutputMessage())) {
            notifyMessage(e.getOutputMessage(), true);
        }
        if (callback != null) {
            callback.onFailure(e);
        }
    }

    /**
     * クライアントに成功通知と、ログを送信する。
     *
     * callback.onSuccess
     * @param callback コールバック
     * @param object オブジェクト
     */
    static <T> void notifyCallbackSuccess(AHGPurchase.Callback<T> callback, T object, String message) {
        Logger.d(TAG, "[AHGPurchase] Callback in SUCCESS. ");

        // Success also closes the internal activity before the callback runs.
        clearInternalActivity();
        // A null or empty message shows nothing, which is how most success paths here avoid a
        // dialog.
        notifyMessage(message, false);

        if (callback != null) {
            callback.onSuccess(object);
        }
    }

    /**
     * クライアントにキャンセル通知の処理を行う。
     *
     * callback.onCancel
     * @param callback コールバック
     */
    static <T> void notifyCallbackCancel(AHGPurchase.Callback<T> callback) {
        Logger.d(TAG, "[AHGPurchase] Callback in Cancel. ");

        // Cancel closes the internal activity but shows no dialog and sends nothing to
        // Crashlytics.
        clearInternalActivity();

        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * ダイアログにメッセージを出す
     *
     * @param message メッセージ
     * @param isError エラーならtrue
     */
    private static void notifyMessage(String message, boolean isError) {

        // An empty message is ignored. Failure to show the dialog, including
        // UninitializedException when no host activity is set, is only logged so it never affects
        // the callback.
        if (!TextUtils.isEmpty(message)) {
            try {
                FragmentActivity fractivity = getContext();
                AHGPurchaseDialogFragment.showPurchaseDialog(fractivity.getSupportFragmentManager(), message, isError);

            } catch (Exception e) {

                Logger.e(TAG, "notifyMessage() : Can't show purchase dialog");
            }
        }
    }

    /**
     * 取得した未消費リストとNative APIの商品一覧を突き合わせ、未消費の商品を返す。
     */
    class UnConsumeListInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
        /**
         * Receives the map of owned product id to Purchase.
         */
        private AHGPurchase.Callback<Map<String, Purchase>> callback;
        /**
         * When true, a missing inventory or a failed server response carries no output message, so
         * no dialog appears.
         */
        private boolean silently; // true or false

        public UnConsumeListInventoryFinishedListener(AHGPurchase.Callback<Map<String, Purchase>> callback, boolean silently) {
            this.callback = callback;
            this.silently = silently;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d(TAG, "UnConsume Query inventory finished. result:" + result);

            // checkIabResult has already notified the callback on every false result; a true
            // result also covers already-owned (7).
            if (!checkIabResult(result, callback, RString.errorOtherRetry())) {
                // 何もせず戻ってきた場合で IabHelper.BILLING_RESPONSE_RESULT_ERROR がヒットする場合
                // callbackはここでnotifyしているので、何もせずに戻る。

            } else {
                Logger.d(TAG, "Query inventory was successful.");

                // 未消費に商品が有るか確認する
                if (inventory == null) {
                    Logger.d(TAG, "Inventory is Null.");
                    // A null inventory after a successful query is reported as a failure.
                    notifyCallbackFailure(callback, new AHGPurchaseException(
                            StatusCode.API_GOOGLE_RESULT_ERROR,
                            "Inventory is Null.",
                            this.silently ? null : HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), "Inventory of Querying Result is Null")
                    ));

                } else {
                    // Native APIと突き合わせる
                    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                            new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                                @Override
                                public void onInternalFinished(PurchaseApiResponse[] resultArray) {
                                    PurchaseApiResponse response = null;
                                    if(resultArray != null && resultArray.length > 0) {
                                        response = resultArray[0];
                                    }
                                    // Only server-listed products that the inventory owns are
                                    // returned, keyed by product id. For example, server products
                                    // A, B and C with only B owned give {B: purchase}; nothing
                                    // owned gives an empty map as success.
                                    if (response != null && response.getStatus() == StatusCode.HTTP_STATUS_SUCCESS) {

                                        Map<String, Purchase> purchaseArray = new HashMap<String, Purchase>();
                                        PurchaseApiResponse.ProductList[] productLists = response.getProductLists();

                                        for (PurchaseApiResponse.ProductList product : productLists) {
                                            if (inventory.hasPurchase(product.getProductId())) {
                                                String productId = product.getProductId();
                                                Purchase unConsumePurchase = inventory.getPurchase(productId);
                                                Logger.d(TAG, "unConsumePurchase:" + productId + ":" + unConsumePurchase);

                                                // A null Purchase is left out, so the map never
                                                // holds null values.
                                                if (unConsumePurchase != null) {
                                                    purchaseArray.put(product.getProductId(), unConsumePurchase);
                                                }
                                            }
                                        }

                                        // 成功
                                        notifyCallbackSuccess(callback, purchaseArray, null); // errorMessage

                                    } else {
                                        // 失敗
                                        notifyCallbackFailure(callback,
                                                new AHGPurchaseException(
                                                        AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                                                TAG, response, null, UnConsumeListInventoryFinishedListener.this.silently)));
                                    }
                                }
                            };
                    // The server product list decides which owned items are reported, so owned
                    // items the server does not list are left out.
                    PurchaseApi purchaseApi = purchaseApi();
                    purchaseApi.productList(getPurchaseApiRequest(), listener);
                }
            }
        }
    }

    /**
     * リトライ処理において取得した未消費リストから商品一覧を取得し、商品が存在した場合は商品に対してリトライする。
     */
    class RetryQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
        /**
         * Receives the PurchaseInfo map of items re-granted and consumed, or an empty map when
         * nothing needed retrying.
         */
        private AHGPurchase.Callback<Map<String, PurchaseInfo>> callback;
        /**
         * When true, a missing inventory or a failed server response carries no output message, so
         * no dialog appears.
         */
        private boolean silently; // true or false

        public RetryQueryInventoryFinishedListener(AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, boolean silently) {
            this.callback = callback;
            this.silently = silently;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d(TAG, "UnConsume Query inventory finished. result:" + result);

            // Same contract as the unconsumed listener: a false result has already been notified,
            // and already-owned (7) passes through to the retry below.
            if (!checkIabResult(result, callback, RString.errorGrant())) {
                // 何もせず戻ってきた場合で IabHelper.BILLING_RESPONSE_RESULT_ERROR がヒットする場合
                // callbackはここでnotifyしているので、何もせずに戻る。

            } else {
                Logger.d(TAG, "Query inventory was successful.");

                // 未消費に商品が有るか確認する
                if (inventory == null) {
                    Logger.d(TAG, "Inventory is Null. SUCCESS ? FAILURE ?");
                    // A null inventory after a successful query is reported as a failure.
                    notifyCallbackFailure(callback, new AHGPurchaseException(
                            StatusCode.API_GOOGLE_RESULT_ERROR,
                            "Inventory is Null. SUCCESS ? FAILURE ?",
                            this.silently ? null : HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), "Inventory of Querying Result is Null")
                    ));

                } else {
                    // Native APIと突き合わせる
                    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
                            new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
                                @Override
                                public void onInternalFinished(PurchaseApiResponse[] resultArray) {
                                    PurchaseApiResponse response = null;
                                    if(resultArray != null && resultArray.length > 0) {
                                        response = resultArray[0];
                                    }
                                    if (response != null && response.getStatus() == StatusCode.HTTP_STATUS_SUCCESS) {

                                        List<Purchase> purchaseArray = new ArrayList<Purchase>();
                                        PurchaseApiResponse.ProductList[] productLists = response.getProductLists();

                                        // An item is retried only when the server lists it and the
                                        // inventory holds both its purchase and its SKU details.
                                        for (PurchaseApiResponse.ProductList product : productLists) {
                                            if (inventory.hasPurchase(product.getProductId())) {
                                                String productId = product.getProductId();
                                                Purchase unConsumePurchase = inventory.getPurchase(productId);
                                                SkuDetails unConsumeSkuDetail = inventory.getSkuDetails(productId);
                                                Logger.d(TAG, "unConsumePurchase:" + productId + ":" + unConsumePurchase);

                                                if (unConsumePurchase != null && unConsumeSkuDetail != null) {
                                                    Logger.d(TAG, "We have coin. Consuming it.:" + productId);
                                                    purchaseArray.add(unConsumePurchase);
                                                }
                                            }
                                        }

                                        // 有るなら grant
                                        if (purchaseArray.size() == 0) {
                                            notifyCallbackSuccess(callback, new HashMap<String, PurchaseInfo>(), null); // errorMessage
                                        } else {
                                            grantCoinProcess(purchaseArray, callback, true);
                                        }
                                    } else {
                                        // 失敗
                                        notifyCallbackFailure(callback,
                                                new AHGPurchaseException(
                                                        AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(
                                                                TAG, response, null, RetryQueryInventoryFinishedListener.this.silently)));
                                    }
                                }
                            };
                    // The server product list is fetched only after a successful inventory query,
                    // so its response is matched against that inventory.
                    PurchaseApi purchaseApi = purchaseApi();
                    purchaseApi.productList(getPurchaseApiRequest(), listener);
                }
            }
        }
    }
}
