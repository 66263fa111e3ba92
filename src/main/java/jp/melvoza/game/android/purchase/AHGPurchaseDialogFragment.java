/*
 * A message dialog with a single close button and an optional error title. The message and the
 * error flag are stored in the fragment arguments, so a recreated dialog shows the same content.
 * showPurchaseDialog removes any earlier dialog with the same tag before adding the new one.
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

import jp.melvoza.game.android.purchase.res.RString;

/**
 * 公開用ダイアログ.
 */
public class AHGPurchaseDialogFragment extends DialogFragment {

  /** ダイアログのタグ */
  public static final String TAG = AHGPurchaseDialogFragment.class.getSimpleName();

  /** ダイアログ引数を渡すキー */
  private static final String BUNDLE_KEY_DIALOG_MESSAGE = "dialog_message";

  /** ダイアログがエラーかを判断 */
  private static final String BUNDLE_KEY_DIALOG_ERROR = "dialog_error";

  /**
   * 新しいAHGPurchaseDialogFragmentのインスタンス取得.<br />
   * @return
   */
  public static AHGPurchaseDialogFragment newInstance(final String msg, boolean isError) {
    final AHGPurchaseDialogFragment f = new AHGPurchaseDialogFragment();

    final Bundle args = new Bundle();
    args.putString(BUNDLE_KEY_DIALOG_MESSAGE, msg);
    // The flag only chooses the title: the error title when true, an empty title when false.
    args.putBoolean(BUNDLE_KEY_DIALOG_ERROR, isError);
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
   * 「閉じる」ボタンのみのダイアログを作成する.<br />
   *
   * @param savedInstanceState 保存されたインスタンスの状態
   * @return 作成されたダイアログ
   */
  @SuppressLint("NewApi")
  @Override
  @NonNull
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // 引数を取得
    final Bundle arguments = getArguments();
    final String msg = arguments.getString(BUNDLE_KEY_DIALOG_MESSAGE);
    // The default of false gives an untitled dialog if the argument is missing.
    final boolean isError = arguments.getBoolean(BUNDLE_KEY_DIALOG_ERROR, false);

    AlertDialog.Builder dialogBuilder = null;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      dialogBuilder = new AlertDialog.Builder(getActivity());
    } else {
      dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
    }

    // Back presses and outside taps do not close it; only the close button does.
    setCancelable(false);

    return dialogBuilder.setTitle(isError ? RString.dialogTitleError() : "")
                               .setMessage(msg)
                               .setPositiveButton(RString.purchaseDialogCloseButton(), new DialogInterface.OnClickListener() {
                                 // The listener is intentionally empty. An AlertDialog button
                                 // dismisses the dialog by default, so a click only closes it.
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {

                                 }
                               })
                               .create();
  }

  /**
   * 購入ダイアログ表示.<br />
   * @return
   */
  public static AHGPurchaseDialogFragment showPurchaseDialog(final FragmentManager fm, final String msg, boolean isError) {
    // NOTE: 同じダイアログが既に表示されている場合には削除
    dismissPurchaseDialog(fm);

    // The old dialog was removed in its own committed transaction above, so only one dialog with
    // this tag is added.
    final AHGPurchaseDialogFragment dialog = newInstance(msg, isError);

    final FragmentTransaction ft = fm.beginTransaction();
    ft.add(dialog, TAG);
    // commitAllowingStateLoss lets the dialog be shown after state saving without throwing, though
    // it may be lost if state is restored.
    ft.commitAllowingStateLoss();
    return dialog;
  }

  /**
   * 購入ダイアログ削除.<br />
   */
  public static void dismissPurchaseDialog(final FragmentManager fm) {
    final FragmentTransaction ft = fm.beginTransaction();
    final Fragment f = fm.findFragmentByTag(TAG);
    if (f != null) {
      ft.remove(f);
    }
    // An empty transaction is still committed when no dialog with this tag exists.
    ft.commitAllowingStateLoss();
  }
}
