/*
 * Wraps the ad-measurement SDK classes AdManager, LtvManager and AnalyticsManager behind static
 * methods that share one process-wide switch, _disableFoxAnalytics. When the switch is true, every
 * send method returns before it logs or touches the SDK. The two startup-conversion methods take
 * their URL from GameSetting and throw IllegalStateException when it is empty. Most methods build
 * a new AdManager for the given Activity on each call. The URL-scheme and reengagement methods
 * pass the SDK the Intent the Activity currently holds.
 */
package jp.melvoza.game.android.ahg.analytics;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

/**
 * 各種Analyticsの付加的な処理、設定、カスタマイズを行う。
 */
public class FoxAnalyticsManager {
    
    /*** fox set ***/
    private static final String _startUpURL = GameSetting.FOX_START_UP_CONVERSION_URL;
    /**
     * Static and not final, so one value is shared by every caller in the process and starts as
     * false at each launch; every send method below checks it first.
     */
    private static boolean _disableFoxAnalytics = false;

    /**
     * Foxアナリティクス 機能無効化。
     * 
     * <pre>
     * 機能を有効にすると、アドフォックス機能が全て無効になる。
     * （設定はメモリ上のみで保持されるため、アプリ再起動時に解除される。）
     * </pre>
     * @param disableFoxAnalytics
     *            true:無効化、false:無効化解除
     */
    public static void disableFoxAnalyticsFunction(boolean disableFoxAnalytics) {
        _disableFoxAnalytics = disableFoxAnalytics;
    }
    
    /**
     * Foxアナリティクス機能が無効化されているかのチェック。
     * 
     * @return true:無効化されている、false:無効化されていない
     */
    public static boolean isDisabledFoxAnalytics() {
        return _disableFoxAnalytics;
    }
    
    /**
     * Foxアナリティクスのユーザ情報送信処理。
     * 
     * @param activity
     *            Activity
     */
    public static void foxSendConversion(Activity activity) {
        // Returning before the log line means a disabled state leaves no trace in the debug log
        // either.
        if (_disableFoxAnalytics) {
            return;
        }
        
        // After this log line, a null or empty conversion URL makes the method throw to its caller
        // instead of sending; TextUtils.isEmpty counts null as empty.
        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendConversion() : AdManager sendConversion() START");
        
        // 定義忘れ チェック
        if (TextUtils.isEmpty(_startUpURL)) {
            // コンバージョンURL未設定エラー。
            throw new IllegalStateException("GameSetting.FOX_START_UP_CONVERSION_URL is not setted.");
        }
        
        // コンバージョン送信処理呼び出し。
        AdManager ad = new AdManager(activity);
        // A new AdManager is built on each call, so nothing is kept between conversions.
        ad.sendConversion(_startUpURL);
    }
    
    /**
     * Foxアナリティクスのキャンペーン効果測定機能付ユーザ情報送信処理。
     * 
     * @param activity
     *            Activity
     */
    public static void foxSendConversionWithCAReward(Activity activity) {
        if (_disableFoxAnalytics) {
            return;
        }

        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendConversionWithCAReward() : AdManager sendConversionWithCAReward() START");

        // 定義忘れ チェック
        if (TextUtils.isEmpty(_startUpURL)) {
            // コンバージョンURL未設定エラー。
            throw new IllegalStateException("GameSetting.FOX_START_UP_CONVERSION_URL is not setted.");
        }

        // コンバージョン送信処理呼び出し。（キャンペーン効果測定機能付）
        AdManager ad = new AdManager(activity);
        // Same URL and the same empty-URL check as foxSendConversion; only the SDK entry point
        // differs, the campaign-reward variant.
        ad.sendConversionWithCAReward(_startUpURL);
    }
    
    /**
     * Foxアナリティクス 広告URLスキーム取得。
     * 
     * @param activity
     *            Activity
     */
    public static void foxSetUrlScheme(Activity activity) {
        if (_disableFoxAnalytics) {
            return;
        }

        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSetUrlScheme() : AdManager setUrlScheme() START");

        // 起動IntentからURLスキームを設定。
        AdManager ad = new AdManager(activity);
        // Unlike the conversion methods, there is no URL check here; getIntent() supplies whatever
        // Intent the Activity holds at the time of the call, normally the one that started it.
        ad.setUrlScheme(activity.getIntent());
    }

    /**
     * Foxアナリティクスの再エンゲージメント効果測定処理。
     * 
     * @param activity
     *            Activity
     */
    public static void foxSendReengagementConversion(Activity activity) {
        if (_disableFoxAnalytics) {
            return;
        }

        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendReengagementConversion() : AdManager sendReengagementConversion() START");

        // 再エンゲージメントコンバージョン送信
        AdManager ad = new AdManager(activity);
        // Takes the same Intent source as foxSetUrlScheme, so a call made after the Activity's
        // Intent was replaced reports the newer Intent.
        ad.sendReengagementConversion(activity.getIntent());
    }

    /**
     * Foxアナリティクスのリザルト毎パラメータ付きユーザ情報送信処理。
     * 
     * @param activity
     *            Activity
     * @param resultPointId
     *            リザルトID
     * @param param
     *            (キー名、値)格納したHashMap
     */
    public static void foxSendLtvConversion(Activity activity, int resultPointId, HashMap<String, String> param) {
        if (_disableFoxAnalytics) {
            return;
        }

        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendLtvConversion() : LtvManager sendLtvConversion() START. resultPointId=" + resultPointId);

        // LTV機能クラスインスタンス化。
        AdManager ad = new AdManager(activity);
        // The LtvManager is built on the fresh AdManager; parameters added to it are sent with the
        // result point below. A null param map skips the loop, so the conversion still goes out
        // with resultPointId alone.
        LtvManager ltv = new LtvManager(ad);

        // キー値格納。
        if (param != null) {
            // HashMap iteration order is unspecified, so the parameters may reach the LtvManager
            // in any order; within one map a key cannot repeat.
            Iterator<Entry<String, String>> it = param.entrySet().iterator();

            while (it.hasNext()) {
                Entry<String, String> entry = it.next();
                ltv.addParam(entry.getKey(), entry.getValue());

                // Each key and value is written to the debug log as it is added, so values placed
                // in the map appear in the log.
                LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendLtvConversion() : LtvManager sendLtvConversion() param=("
                        + entry.getKey() + ", " + entry.getValue() + ")");
            }
        }

        // コンバージョン送信。
        // コンバージョンのパラメータ（ResultPointId）とあわせて、LtvManagerに登録されたLTVパラメータが送信されます。
        ltv.sendLtvConversion(resultPointId);
    }

    /**
     * Foxアナリティクスのイベント計測用セッション開始処理。
     * 
     * @param activity
     *            Activity
     */
    public static void foxSendStartSession(Activity activity) {
        if (_disableFoxAnalytics) {
            return;
        }

        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendStartSession() : AnalyticsManager sendStartSession() START");

        // A static SDK call; unlike the AdManager-based methods, no instance is created here.
        AnalyticsManager.sendStartSession(activity);
    }

    /**
     * Foxアナリティクスの セッション内のイベント測定処理。
     * 
     * @param activity
     *            Activity
     */
    public static void foxSendPaymentEvent(
            Activity activity,
            String categoryId,   /* 課金イベント名等 */
            String action,       /* 課金イベントアクション */
            String label,        /* 課金ラベル */
            String orderId,      /* 注文ID */
            String sku,          /* 購入アイテムID */
            String itemName,     /* 購入アイテム名 */
            double price,        /* 購入アイテム単価 */
            int    quantity,     /* 購入アイテム毎数量 */
            String currency      /* 購入アイテム価格通貨単位 */
            ) {

        if (_disableFoxAnalytics) {
            return;
        }

        LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendPaymentEvent() : AnalyticsManager sendEvent() START");
        // Every argument is passed through unchanged; nothing here checks price, quantity or
        // currency, so a zero or negative amount reaches the SDK as given.
        AnalyticsManager.sendEvent(activity, categoryId, action, label, orderId, sku, itemName, price, quantity, currency);
    }
}
