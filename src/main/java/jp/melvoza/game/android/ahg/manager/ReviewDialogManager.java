package jp.melvoza.game.android.ahg.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.Util;

/**
 * The "please review" dialog. It shows at the BOOT_TRIGGER_COUNT-th boot of the game screen
 * (and when the page asks for it), while ENABLE_REVIEW_DIALOG is on. "Go rate" opens the store page
 * and "ignore" end it for good; "later" (or closing it without a button) shows it again
 * SHOW_OPTIONAL_DIALOG_COUNT boots later.
 */
public class ReviewDialogManager {

	/** A game's own review dialog. */
	public interface OnCreateCustomDlg {
		/**
		 * @param listener to be called by the dialog's buttons with DialogInterface.BUTTON_POSITIVE
		 *            (go rate), BUTTON_NEUTRAL (later) or BUTTON_NEGATIVE (ignore)
		 * @return the dialog to show, or null for the default one
		 */
		Dialog onCreateCustomDlg(Activity activity, DialogInterface.OnClickListener listener);
	}

	private static final String PREF_NAME = "jp.melvoza.game.android.ahg.manager.review";
	private static final String KEY_BOOT_COUNT = "bootCount";
	/** boot count at which the dialog shows next */
	private static final String KEY_NEXT_COUNT = "nextCount";
	/** rated or ignored: never shown again */
	private static final String KEY_FINISHED = "finished";

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** Counts a boot and shows the dialog when the count is reached. */
	public static void checkBoot(Activity activity, OnCreateCustomDlg customDlg) {
		final SharedPreferences pref = pref(activity);
		if (!GameSetting.ENABLE_REVIEW_DIALOG || pref.getBoolean(KEY_FINISHED, false)) {
			return;
		}
		final int bootCount = pref.getInt(KEY_BOOT_COUNT, 0) + 1;
		pref.edit().putInt(KEY_BOOT_COUNT, bootCount).commit();
		if (bootCount >= pref.getInt(KEY_NEXT_COUNT, GameSetting.BOOT_TRIGGER_COUNT)) {
			popupReviewDialog(activity, customDlg);
		}
	}

	public static void popupReviewDialog(final Activity activity, OnCreateCustomDlg customDlg) {
		if (!GameSetting.ENABLE_REVIEW_DIALOG || pref(activity).getBoolean(KEY_FINISHED, false) || activity.isFinishing()) {
			return;
		}
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final SharedPreferences pref = pref(activity);
				if (which == DialogInterface.BUTTON_NEUTRAL) {
					pref.edit().putInt(KEY_NEXT_COUNT,
							pref.getInt(KEY_BOOT_COUNT, 0) + GameSetting.SHOW_OPTIONAL_DIALOG_COUNT).commit();
					return;
				}
				pref.edit().putBoolean(KEY_FINISHED, true).commit();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(Util.getMarketUrl(activity.getPackageName()))));
					} catch (ActivityNotFoundException e) {
						LogUtil.w("AHG@ debug ReviewDialogManager no store app", e);
					}
				}
			}
		};
		Dialog dialog = customDlg == null ? null : customDlg.onCreateCustomDlg(activity, listener);
		if (dialog == null) {
			dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.reviewDialogTitle)
					.setMessage(R.string.reviewDialogMessage)
					.setPositiveButton(R.string.reviewGoRateButtonTitle, listener)
					.setNeutralButton(R.string.reviewAfterButtonTitle, listener)
					.setNegativeButton(R.string.reviewIgnoreButtonTitle, listener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
						}
					})
					.create();
		}
		dialog.show();
	}
}
