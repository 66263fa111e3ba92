/*
 * A plain FragmentActivity showing a centred spinner, used as the host that receives
 * onActivityResult during a purchase. On its first start it registers itself with
 * AHGPurchaseLogic. Each result is forwarded to AHGPurchase.handleActivityResult, and the
 * registration and the logic's async flag are then cleared. Two static flags, isActive and
 * isRestart, are shared across instances and reset after every result.
 */
package jp.melvoza.game.android.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;

/**
 * 本アクティビティは主に{@link android.app.Activity#onActivityResult(int, int, Intent)} を内部で受け取るために利用する。
 *
 */
public class AHGPurchaseActivity extends FragmentActivity {

  /** タグ名 */
  private static final String TAG = AHGPurchaseActivity.class.getSimpleName();

  /** Activityが開始中かを判断 */
  private static boolean isActive = false;
  /** Restart時はActivityをセットしない */
  private static boolean isRestart = false;


  /**
   * Activityが開始中かを返す.<br />
   * @return
   */
  public static boolean isActive() {
    return isActive;
  }

  /**
   * @param savedInstanceState
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    Logger.d(TAG, "onCreate() => START");
    super.onCreate(savedInstanceState);

    // 中央に読み込み中表示を置く
    final ProgressBar loading = new ProgressBar(this, null, android.R.attr.progressBarStyle);
    loading.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    loading.setVisibility(View.VISIBLE);

    final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
    contentView.addView(loading);

  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger.d(TAG, "onStart() => START");

    // After onRestart, onStart runs again; the flag skips registering a second time while the
    // activity stays running.
    if (!isRestart) {
      AHGPurchaseLogic.setInternalActivity(this);
    }
    isActive = true;
  }

  /**
   * アクティビティがRestartされたことを記録する.<br />
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    Logger.d(TAG, "onRestart() => START");
    isRestart = true;
  }

  /**
   * アクティビティの再開時に呼び出される.<br />
   */
  @Override
  protected void onResume() {
    super.onResume();
    Logger.d(TAG, "onResume() => START");
  }

  /**
   * 購入処理の結果を処理するようにオーバーライド.<br />
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Logger.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ") => START");
    // This is checked first because handleActivityResult would throw UninitializedException when
    // no instance exists. Instead, the failure is reported with a formatted retry message and
    // logged.
    if (!AHGPurchase.isCreated()) {
      final String errMsg = "Purchase instance is destroyed in the method of PurchaseActivity.";
      final String rEnglishMessage = RString.errorOtherRetry();
      final String resourceClass = TAG;
      final String message = HandleErrorMessage.messageFormat(resourceClass ,
          rEnglishMessage, new Object[]{"Purchase instance is destroyed."});
      final AHGPurchaseException exception = new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR,
          errMsg, message);
      AHGPurchaseLogic.notifyCallbackFailure(null, exception);
      Logger.e(TAG, errMsg);
    } else if (!AHGPurchase.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      Logger.d(TAG, "onActivityResult handled by IABUtil.");
    }

    // PostClearProcess
    postClearProcess();
  }

  /**
   * アクティビティの一時停止時に呼び出される.<br />
   */
  @Override
  protected void onPause() {
    super.onPause();
    Logger.d(TAG, "onPause() => START");
  }

  /**
   * アクティビティが非表示になったことを通知する.<br />
   */
  @Override
  protected void onStop() {
    super.onStop();
    Logger.d(TAG, "onStop() => START");
  }

  /**
   * アクティビティの破棄時に呼び出される.<br />
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.d(TAG, "onDestroy() => START");
  }

  /**
   * 処理結果後に実行.<br />
   */
  private void postClearProcess() {
    try {
      // The internal activity is cleared before getInstance runs, so it is cleared even when that
      // call throws.
      AHGPurchaseLogic.clearInternalActivity();
      // getInstance with a null callback throws when the instance or auth info is missing; the
      // catch below only logs it.
      AHGPurchase.getInstance(null).getLogic().flagEndAsync();
    } catch (UninitializedException ignore) {
      Logger.w(TAG, ignore.getMessage());
    }
    // These resets sit outside the try, so they happen even when the flag call fails.
    isActive = false;
    isRestart = false;
  }
}
