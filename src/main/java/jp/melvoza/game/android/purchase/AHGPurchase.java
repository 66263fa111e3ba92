/*
 * A static facade around one shared instance, through which the game reaches the coin purchase
 * logic held in that instance's AHGPurchaseLogic. create builds the instance and the PurchaseApi,
 * and setAuthInfo stores the caller's credentials in a static field. Every public operation first
 * goes through getInstance. That check needs an existing instance and non-empty auth fields, and
 * outside production it also needs a test RSA key; only then is the callback forwarded to the
 * logic. When a check fails, the failure goes to the callback, either raw or with a formatted
 * retry message, or it is thrown as UninitializedException when there is no callback.
 */
package jp.melvoza.game.android.purchase;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.purchase.api.PurchaseApi;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.ProductInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;
import jp.melvoza.game.android.purchase.util.Purchase;

/**
 * AHG 仮想通貨によるアプリ内課金ライブラリクラス。<br />
 * ユーザー情報の設定、商品の購入、残高の取得などの処理を提供する。<br />
 * <br />
 * <h3>前提条件</h3><br />
 * AHGPurchaseを利用するには、以下の処理が完了している必要がある。<br />
 * <pre>
 *  1. AHGPurchaseを生成する {@link #create(FragmentActivity, Environment, String, boolean)}<br />
 *  2. AHGPurchaseへの認証情報設定（ユーザー情報の設定）{@link #setAuthInfo(AHGPurchaseAuthInfo)}<br />
 *     設定内容の確認は以下のメソッドで行う<br />
 *     {@link #checkAuthParam()} → AuthError<br />
 * </pre>
 */
public class AHGPurchase  {
  /** タグ名 */
  public static final String TAG = AHGPurchase.class.getSimpleName();

  /**
   * インスタンス.<br />
   * SDKのクリーンナップ時にnullにする.<br />
   */
  private static AHGPurchase sInstance = null;
  /** ライブラリ認証情報 */
  private static AHGPurchaseAuthInfo mAHGPurchaseAuthInfo = null;

  /** ライブラリのロジック */
  private AHGPurchaseLogic mAHGPurchaseLogic = null;

  /** 購入処理のリクエストコード */
  public static final int PURCHASE_REQUEST_CODE = 812;

  /**
   * アマゲーのサービス環境を指定する
   */
  public enum Environment {
    /** 本番環境を指定 */
    PRODUCTION,
    /** ステージング環境を指定 */
    STAGING,
    /** 開発環境を指定 */
    DEVELOPMENT
  }

  /**
   *　内部処理の完了を受け取るコールバック.<br />
   */
  public interface AHGPurchaseListener<T> {
    /**
     * 処理完了
     *
     * @param obj Resultモデル
     ***/
    public void onInternalFinished(T obj);
  }

  /**
   * 残高アラートを発生した時のコールバックメソッドを呼び出すコールバック.<br />
   */
  public  interface AmountAlertCallback {
    /**
     * 残高アラートのコールバックメソッド.<br />
     * @param message アラートを表示するメッセージ
     * @param amount コインの残高
     */
    public void onAlert(String message, int amount);
  }

  /**
   * 処理の実行結果を返すコールバック.<br />
   */
  public interface Callback<T> {
    /**
     * 処理成功時.<br />
     *
     * @param object 成功時のオブジェクト
     ***/
    public void onSuccess(T object);

    /**
     * 処理失敗時.<br />
     *
     * @param error 失敗時のオブジェクト
     ***/
    public void onFailure(AHGPurchaseException error);

    /**
     * ユーザーによるキャンセル時.<br />
     ***/
    public void onCancel();
  }

  /**
   * 認証エラーEnum.<br />
   * 認証パラメータのチェックで見つかったエラーを表す.<br />
   */
  public enum AuthError {
    /** エラー無し */
    NONE,
    /** nullセット */
    NULL,
    /** クライアントIDエラー */
    CLIENT_ID,
    /** アクセストークンエラー */
    ACCESS_TOKEN,
    /** アマゲーIDエラー */
    AS_ID,
    /** アマゲーユーザーIDエラー */
    AS_USER_ID,
    /** パッケージ名エラー */
    PACKAGE_NAME
  }

  /**
   * コンストラクタ.<br />
   * Private化.<br />
   */
  private AHGPurchase(FragmentActivity activity) {
    // ライブラリのロジックインスタンス生成
    mAHGPurchaseLogic = new AHGPurchaseLogic(activity);
  }

  /**
   * インスタンス生成(初期化).<br />
   * 既存のインスタンスがある場合は破棄してから生成する.<br />
   *
   * @param activity アクティビティ
   * @param environment サービス環境
   * @param userAgent ユーザーエージェント
   * @param useTestPurchaseProductId テスト用商品IDを利用するか
   ***/
  public static void create(final FragmentActivity activity, final Environment environment,
                                      final String userAgent, final boolean useTestPurchaseProductId) {
    // A null activity throws before any existing instance is touched, so a bad call leaves the
    // previous instance working.
    if (activity == null) {
      // アクティビティがNULLだったら例外を投げる
      throw new UninitializedException(TAG, "AHGPurchase(Activity) activity is null.");
    }
    // Recreating tears down the old logic, and internalDestory also clears the static auth info.
    // Because of this, setAuthInfo must be called after create, not before it.
    if (sInstance != null) {
      sInstance.internalDestory();
    }
    // The old PurchaseApi was destroyed inside internalDestory just above, so the new one created
    // next is not torn down again.
    sInstance = new AHGPurchase(activity);
    // Purchase API生成
    PurchaseApi.create(environment,userAgent,useTestPurchaseProductId);
  }

  /**
   * インスタンス破棄.<br />
   */
  public static void destroy() {

    // With no instance there is nothing to tear down; the auth info then stays set, since only
    // internalDestory clears it.
    if (sInstance != null) {
      sInstance.internalDestory();
    }

    // インスタンス破棄
    sInstance = null;
  }

  /**
   * 外部からライブラリを動かすために必要となるパラメーターを管理するクラスをセットする.<br />
   *
   * @see AHGPurchaseAuthInfo
   */
  public static void setAuthInfo(final AHGPurchaseAuthInfo authInfo) {
    // The value is only stored here; it is checked lazily on each operation. Passing null makes
    // every checked operation report AuthError.NULL.
    mAHGPurchaseAuthInfo = authInfo;
  }

  /**
   * 正当な初期化がなされているかを判定.<br />
   *
   * @return 初期化されている場合 true / されていない場合 false
   */
  public static boolean isInitialized() {
    // 認証パラメータチェック
    final AuthError authError = checkAuthParam(mAHGPurchaseAuthInfo);
    // Both conditions are needed. Valid auth info without a created instance still gives false.
    return authError.equals(AuthError.NONE) && AHGPurchase.isCreated();
  }

  /**
   * Purchaseインスタンスがあるかどうかを判定.<br />
   *
   * @return Purchaseインスタンスがある場合 true / されていない場合 false
   */
  public static boolean isCreated() {
    return AHGPurchase.sInstance != null;
  }

  /**
   * 認証パラメータをチェックする.<br />
   *
   * @return 認証エラータイプ
   */
  public static AuthError checkAuthParam() {
    return checkAuthParam(mAHGPurchaseAuthInfo);
  }

  /**
   * 認証パラメータをチェックする.<br />
   *
   * @param authInfo 認証パラメータ
   * @return 認証エラータイプ
   */
  private static AuthError checkAuthParam(final AHGPurchaseAuthInfo authInfo) {
    // The first failing field wins, checked in the order client ID, access token, AS ID, AS user
    // ID, package name. For example, an empty access token and an empty package name give
    // ACCESS_TOKEN. TextUtils.isEmpty treats null and "" alike.
    if (authInfo == null) {
      // ユーザー情報が設定されていない
      return AuthError.NULL;
    } else if (TextUtils.isEmpty(authInfo.getClientId())) {
      // クライアントIDが設定されていない
      return AuthError.CLIENT_ID;
    } else if (TextUtils.isEmpty(authInfo.getAccessToken())) {
      // アクセストークンが設定されていない
      return AuthError.ACCESS_TOKEN;
    } else if (TextUtils.isEmpty(authInfo.getAsId())) {
      // アマゲーIDを設定していない
      return AuthError.AS_ID;
    } else if (TextUtils.isEmpty(authInfo.getAsUserId())) {
      // アマゲユーザーIDを設定していない
      return AuthError.AS_USER_ID;
    } else if (TextUtils.isEmpty(authInfo.getPackageName())) {
      // パッケージ名を設定していない
      return AuthError.PACKAGE_NAME;
    } else {
      // 問題なし
      return AuthError.NONE;
    }
  }

  /**
   * デバッグモードかを判定
   *
   * @return デバッグ時は true, それ以外は false
   */
  public static boolean isDebug() {
    return Logger.isDebug();
  }

  /**
   * テスト時のみRSA公開鍵をセットする.
   *
   * @param key 公開鍵
   */
  public static void setRsaPublicKeyForTEST(final String key) {
    // checkForTest reads this key. Outside production, leaving it empty blocks every operation
    // that goes through the auth check.
    AHGPurchaseLogic.setRsaPublicKeyForTEST(key);
  }

  /**
   * 購入機能を利用するための初期設定を行う.
   * 結果はログに出力する.
   */
  public static void startSetup() {
    // Setup skips the auth check and reports its failures silently, and the outcome is only
    // logged, so the caller never receives it.
    startSetupInternal(new Callback<Void>() {
      @Override
      public void onSuccess(Void object) {
        Logger.d(TAG, "startSetup success.");
      }

      @Override
      public void onFailure(AHGPurchaseException error) {
        Logger.e(TAG, "startSetup failure.", error);
      }

      @Override
      public void onCancel() {
        Logger.d(TAG, "startSetup onCancel.");
      }
    });
  }

  /**
   * 商品一覧を取得する.
   *
   * @param callback Callback<ProductInfo>
   */
  public static void getProductList(final Callback<ProductInfo> callback) {
    // A null result means the failure was already sent to the callback; with a null callback,
    // getInstance would have thrown instead.
    AHGPurchase purchase = AHGPurchase.getInstance(callback);
    if (purchase != null) {
      // 商品一覧の取得処理
      purchase.mAHGPurchaseLogic.getProductList(callback);
    }
  }

  /**
   * コインの残高を取得する.
   *
   * @param callback Callback<Balance>
   */
  public static void getAccountStatus(final Callback<Balance> callback) {
    AHGPurchase purchase = AHGPurchase.getInstance(callback);
    if (purchase != null) {
      purchase.mAHGPurchaseLogic.getBalance(callback);
    }
  }

  /**
   * 商品購入処理を開始する.<br />
   *
   * @param productId 商品ID
   * @param callback Callback<Map<String,PurchaseInfo>>
   */
  public static void purchaseCoinFlow(final String productId,
                                               final Callback<Map<String,PurchaseInfo>> callback) {
    final AHGPurchase purchase = AHGPurchase.getInstance(callback);
    if (purchase != null) {
      purchase.mAHGPurchaseLogic.startPurchaseProcess(productId, callback);
    }
  }

  /**
   * 継続処理.
   * 途中で終わった購入処理を続行する.<br />
   *
   * @param callback Callback<Map<String,PurchaseInfo>>
   * @param silently エラー時にダイアログを出さずにコールバックのみ通知する場合 true
   */
  public static void retryGrantFlow(final Callback<Map<String,PurchaseInfo>> callback, final boolean silently) {
    // This is the only public operation that passes silently into the instance check as well. With
    // true, an uninitialized state reaches the callback without a formatted user message.
    final AHGPurchase purchase = AHGPurchase.getInstance(callback, silently);
    if (purchase != null) {
      purchase.mAHGPurchaseLogic.retryPurchase(callback, silently);
    }
  }


  /**
   * 未消費アイテム一覧を取得する.
   *
   * @param callback Callback<Map<String,Purchase>>
   * @param silently サイレントに処理するか
   */
  public static void getUnConsumePurchaseList(final Callback<Map<String, Purchase>> callback, final boolean silently) {
    // Here silently only reaches the logic. Instance and auth failures still get the formatted,
    // non-silent error.
    final AHGPurchase purchase = AHGPurchase.getInstance(callback);
    if (purchase != null) {
      purchase.mAHGPurchaseLogic.getUnConsumeList(callback, silently);
    }
  }

  /**
   * 未消費アイテムを明示的に指定して付与する.
   * 未消費アイテム一覧で取得したものをそのまま渡す.
   *
   * @param purchase 付与する未消費アイテム
   * @param callback
   */
  public static void reGrantByPurchase(final List<Purchase> purchase, final Callback<Map<String,PurchaseInfo>> callback) {
    // The list is forwarded unchanged, so the entries are expected to come from
    // getUnConsumePurchaseList.
    final AHGPurchase ahgPurchase = AHGPurchase.getInstance(callback);
    if (ahgPurchase != null) {
      // 指定したアイテムの処理を継続する
      ahgPurchase.mAHGPurchaseLogic.grantCoinProcess(purchase, callback, true);
    }
  }

  /**
   * インスタンスを取得(シンプルに)
   * @return
   */
  /* package */ static AHGPurchase getInstance(final Callback callback) {
    return getInstance(callback, false);
  }

  /**
   * インスタンスを取得(サイレント付き)
   * @return
   */
  /* package */ static AHGPurchase getInstance(final Callback callback, final boolean silently) {
    // 認証パラメータのチェック付き
    return getInstance(callback, silently, true);
  }

  /**
   * 認証パラメータをチェックせずにインスタンスを取得
   * @see AHGPurchase#getInstance(Callback, boolean, boolean)
   */
  /* package */ static AHGPurchase getInstanceWithoutAuthInfo(final Callback callback, final boolean silently) {
    return getInstance(callback, silently, false);
  }

  /**
   * With needCheckAuthInfo false, only the instance's existence matters. With true, the auth
   * fields and then the test key are checked, in that order. Every path either returns sInstance
   * or reports a failure and returns null, except that a null callback throws.
   */
  private static AHGPurchase getInstance(final Callback callback, final boolean silently, final boolean needCheckAuthInfo) {
    String errMsg;
    if (needCheckAuthInfo) {
      if (isCreated()) {
        // 認証パラメータ(ユーザー側の実装)チェック
        final AuthError authError = checkAuthParam();
        if (!authError.equals(AuthError.NONE)) {
          errMsg = "AHGPurchase did not set AuthInfo(" + authError.name() +")";
        } else {
          // checkForTest reports its own failure, so this path returns null directly and skips the
          // shared reporting below, which would report it a second time.
          final boolean isCheckOK = checkForTest(callback, silently);
          if (isCheckOK) {
            return sInstance;
          }
          // テスト時にRSA公開鍵チェックからはじかれる
          return null;
        }
      } else {
        errMsg = "AHGPurchase is not created.";
      }
    } else {
      if (isCreated()) {
        return sInstance;
      }
      errMsg = "AHGPurchase is not Created.";
    }

    // handleActivityResult passes a null callback, so uninitialized use there surfaces as an
    // UninitializedException, never as a null return.
    if (callback == null) {
      // コールバックが無い場合は例外を投げる
      throw new UninitializedException(TAG, errMsg);
    } else {
      // Silent failures carry no user message. Otherwise errMsg is embedded into the
      // errorOtherRetry text and delivered through notifyCallbackFailure.
      if (silently) {
        callback.onFailure(new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR, errMsg, null));
      } else {
        final String rEnglishMessage = RString.errorOtherRetry();
        final String resourceClass = TAG;
        final String message = HandleErrorMessage.messageFormat(resourceClass ,
            rEnglishMessage, new Object[]{errMsg});
        final AHGPurchaseException exception = new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR, errMsg, message);
        AHGPurchaseLogic.notifyCallbackFailure(callback, exception);
      }
    }
    return null;
  }


  /**
   * テスト時に利用するパラメータが設定されているかをチェック
   *
   * @return パラメータがあればtrue, なければfalse
   */
  /* package */ static boolean checkForTest(final Callback callback, final boolean silently) {
    // Production never needs the key. Staging and development need a non-empty key before any
    // auth-checked call proceeds.
    if (!PurchaseApi.isProduction()
        && TextUtils.isEmpty(AHGPurchaseLogic.getRsaPublicKeyForTEST())) {
      // テスト時にRSA公開鍵を設定していなかったらエラー(コールバックが無ければ例外)
      final String errMsg = " ***** TEST MESSAGE ***** Parameter is not set for Test. (RSA PUBLIC KEY" + ")";
      if (callback == null) {
        throw new UninitializedException(TAG, errMsg);
      } else {
        if (silently) {
          // This failure uses the literal code 90001 rather than a StatusCode constant, in both
          // the silent and the formatted branch.
          callback.onFailure(new AHGPurchaseException(90001, errMsg, null));
        } else {
          final String rEnglishMessage = RString.errorOtherRetry();
          final String resourceClass = TAG;
          final String message = HandleErrorMessage.messageFormat(resourceClass ,
              rEnglishMessage, new Object[]{errMsg});
          final AHGPurchaseException exception = new AHGPurchaseException(90001, errMsg, message);
          AHGPurchaseLogic.notifyCallbackFailure(callback, exception);
        }
      }
      return false;
    }
    return true;
  }

  /**
   * (Private)SDKのクリーンナップ.<br />
   */
  private void internalDestory() {
    // The logic may already be null if teardown ran before, hence the check.
    if (mAHGPurchaseLogic != null) {
      mAHGPurchaseLogic.destroy();
    }
    mAHGPurchaseLogic = null;
    // The auth info is static, so this clears it for every later instance too. create therefore
    // always wipes credentials set earlier.
    mAHGPurchaseAuthInfo = null;
    PurchaseApi.destroy();
  }


  /* package */ static AHGPurchaseAuthInfo getAuthInfo() {
    return mAHGPurchaseAuthInfo;
  }



  /**
   * 商品購入処理のイニシャライズを行う.<br />
   * 認証パラメータのチェックは行わない.<br />
   *
   * @param callback コールバック.<br />
   */
  /* package */ static void startSetupInternal(final Callback<Void> callback) {
    // Passing silently as true with a non-null callback means a missing instance is reported raw
    // to the callback, never thrown.
    final AHGPurchase purchase = AHGPurchase.getInstanceWithoutAuthInfo(callback, true);
    if (purchase != null) {
      purchase.mAHGPurchaseLogic.setup(callback);
    }
  }

  /**
   * ロジックオブジェクトを取得.<br />
   * @return
   */
  /* package */ AHGPurchaseLogic getLogic() {
    return mAHGPurchaseLogic;
  }

  /**
   * 購入処理でActivityの結果通知より実行される.
   * @param requestCode
   * @param resultCode
   * @param data
   * @return
   */
  /* package */ static boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // getInstance with a null callback either returns the instance or throws, so getLogic is not
    // called on null. A missing instance, missing auth fields or a missing test key all throw
    // here.
    return AHGPurchase.getInstance(null).getLogic().handleActivityResult(requestCode, resultCode, data);
  }

}
