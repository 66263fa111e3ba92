/*
 * A two-button confirmation dialog whose message embeds a coin amount. showAlertDialog removes any
 * dialog already shown under the same tag, formats the amount into the alert text and adds a new
 * fragment. The button listener lives in a static field, not in the fragment arguments. Only one
 * listener exists at a time, and it is dropped when the alert is dismissed through
 * dismissAlertDialog.
 */
package jp.melvoza.game.android.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.text.MessageFormat;

import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.res.RString;

/**
 * コイン保有量アラート表示用ダイアログ.
 */
public class AHGPurchaseAlertDialogFragment extends DialogFragment {

  /** 残高アラートダイアログのタグ */
  public static final String TAG = AHGPurchaseAlertDialogFragment.class.getSimpleName();

  /** アラート引数を渡すキー */
  private static final String BUNDLE_KEY_DIALOG_MESSAGE = "dialog_message";

  /** アラートダイアログのイベントリスナ */
  private static OnAlertDialogListener sListener = null;

  /**
   * 新しいAHGPurchaseAlertDialogFragmentのインスタンス取得.<br />
   * @return
   */
  public static AHGPurchaseAlertDialogFragment newInstance(final String msg, final OnAlertDialogListener listener) {
    // Each new dialog overwrites the static listener, so clicks always reach the most recently
    // supplied one.
    sListener = listener;
    final AHGPurchaseAlertDialogFragment f = new AHGPurchaseAlertDialogFragment();

    final Bundle args = new Bundle();
    args.putString(BUNDLE_KEY_DIALOG_MESSAGE, msg);
    f.setArguments(args);

    return f;
  }

  /**
   * Fragmentがアクティビティに設置されたときに呼び出される.
   *
   * @param activity
   */
  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
  }

  /**
   * Fragmentがアクティビティから外されたときに呼び出される.<br />
   */
  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * ダイアログの解除
   *
   * @param dialogInterface {@link DialogInterface}
   */
  @Override
  public void onDismiss(final DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);
  }

   /**
   * ダイアログの作成時に呼び出される.<br />
   * 「2ボタン」ダイアログを作成する.<br />
   *
   * @param savedInstanceState 保存されたインスタンスの状態
   * @return 作成されたダイアログ
   */
  @SuppressLint("NewApi")
  @Override
  @NonNull
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // 引数を取得
    final String msg = getArguments().getString(BUNDLE_KEY_DIALOG_MESSAGE);

    AlertDialog.Builder dialogBuilder = null;

    // The themed Builder constructor needs API 11, so older devices use the default theme.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      dialogBuilder = new AlertDialog.Builder(getActivity());
    } else {
      dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
    }

    // The user cannot close the dialog with back or an outside tap, so only one of the two buttons
    // ends it.
    setCancelable(false);

    return dialogBuilder.setTitle(RString.amountAlertTitle())
                               .setMessage(msg)
                               .setPositiveButton(RString.amountAlertButtonOK(), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                  // The listener is null after dismissAlertDialog or when none was
                                  // given; the click then just closes the dialog.
                                  if (sListener != null) {
                                    sListener.onPositiveClick();
                                  }
                                 }
                               })
                               .setNegativeButton(RString.amountAlertButtonCancel(), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                  if (sListener != null) {
                                    sListener.onNegativeClick();
                                  }
                                 }
                               })
                               .create();
  }

  /**
   * 残高アラートダイアログ表示.<br />
   * コインの残高が購入後に一定以上になる際に、ユーザーの意思を確認するためのダイアログ.
   * @return
   */
  public static AHGPurchaseAlertDialogFragment showAlertDialog(final FragmentManager fm, final int amount, final OnAlertDialogListener listener) {
    // NOTE: 同じダイアログが既に表示されている場合には削除
    dismissAlertDialog(fm);

    // The amount is the first MessageFormat argument. A plain number placeholder formats it with
    // locale grouping, for example 12345 becomes "12,345" in an English locale.
    final String message = messageFormat(RString.amountAlertMessage(), new Object[]{amount});
    final AHGPurchaseAlertDialogFragment dialog = newInstance(message, listener);

    final FragmentTransaction ft = fm.beginTransaction();
    ft.add(dialog, TAG);
    // commitAllowingStateLoss avoids the IllegalStateException a normal commit throws after state
    // saving, at the cost that the add may be lost if state is restored.
    ft.commitAllowingStateLoss();
    return dialog;
  }

  /**
   * メッセージに引数を埋め込む.
   * @param message
   * @param args
   * @return
   */
  /* package */ static String messageFormat(final String message, final Object[] args) {
    String targetMessage = message;
    try {
      // MessageFormat.format throws IllegalArgumentException on a malformed pattern. The
      // unformatted pattern is then returned, so the dialog still shows text.
      targetMessage = MessageFormat.format(message, args);
    } catch (Exception e) {
      // 失敗時は書式化前のメッセージのままにしておく
      Logger.w(TAG, "**** MessageFormat Error: " + message);
    }
    return targetMessage;
  }

  /**
   * 残高アラートダイアログ削除.<br />
   */
  public static void dismissAlertDialog(final FragmentManager fm) {
    final FragmentTransaction ft = fm.beginTransaction();
    final Fragment f = fm.findFragmentByTag(TAG);
    if (f != null) {
      ft.remove(f);
    }
    // The commit runs even when nothing was found, and its transaction is separate from the later
    // add in showAlertDialog.
    ft.commitAllowingStateLoss();
    // The listener is cleared whether or not a fragment was removed.
    sListener = null;
  }

  /** 残高アラートダイアログのボタン押下を受け取るリスナ. */
  public interface OnAlertDialogListener {
    /**
     * Called from the OK button; the Cancel button calls onNegativeClick.
     */
    public void onPositiveClick();
    public void onNegativeClick();
  }
}
