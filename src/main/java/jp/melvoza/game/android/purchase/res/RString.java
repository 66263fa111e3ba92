/*
 * Holds the fixed Japanese texts for purchase messages, error dialogs and the purchase-amount
 * alert, each returned by a static method of a class that cannot be instantiated. Every error text
 * ends with a [{0}] placeholder for the caller to fill.
 */
package jp.melvoza.game.android.purchase.res;

public class RString {
	private RString() {
	}

	/**
	 * Shared advice to clear the Google Play Store app's data and restart it. Only
	 * errorGooglePurchase and errorOtherRetry append it, just before their final [{0}] line.
	 */
	private static String clearGooglePlayApp() {
		return 
		"コイン購入中にこのエラーが発生した場合、設定>アプリからGooglePlayストアアプリの「データを削除」を実行し、GooglePlayストアアプリを再起動すると解決することがあります。";
	}

	// コイン購入成功時のメッセージ
	public static String successCoinPurchase() {
		return 
		"コイン購入が完了しました。";
	}

	// エラーメッセージ
	public static String errorGoogleSetup() {
		return
		"お使いの端末のGoogleアカウント設定が認識できません。端末に有効なGoogleアカウントを設定し、GooglePlayストアアプリを更新してください。\n[{0}]";
	}
	public static String errorCheckPurchaseLimit() {
		return
		"購入上限額を超えています。\nこれ以上購入出来ません。\n[{0}]";
	}
	public static String errorPurchaseAccount() {
		return
		"現在この口座は無効になっています。\n[{0}]";
	}
	/**
	 * Built at call time, with a line break before the shared advice and another before the [{0}]
	 * slot.
	 */
	public static String errorGooglePurchase() {
		return
		"Google決済に失敗しました。\n通信状態の良いところで、アプリを再起動して再度お試しください。\n"
		+ clearGooglePlayApp()
		+ "\n[{0}]";
	}
	public static String errorGrant() {
		return
		"コイン付与に失敗しました。\n通信状態の良いところで、アプリを再起動して再度お試しください。\n[{0}]";
	}
	public static String errorMaintenance() {
		return
		"現在メンテナンスによりサービスがご利用できない状態です。メンテナンス終了後に再度お試しください。\n[{0}]";
	}
	public static String errorForbiddenAccount() {
		return
		"現在のアカウントは使用できません。管理者にお問い合わせください。\n[{0}]";
	}
	public static String errorUnauthorized() {
		return
		"認証に失敗しました。\n通信状態の良いところで、アプリを再起動して再度お試しください。\n[{0}]";
	}
	public static String errorNetworkRetry() {
		return
		"ネットワークエラーが発生しました。\n通信状態の良いところで、アプリを再起動して再度お試しください。\n[{0}]";
	}
	public static String errorOtherRetry() {
		return
		"エラーが発生しました。通信状態の良いところで、アプリを再起動して再度お試しください。\n"
		+ clearGooglePlayApp()
		+ "\n[{0}]";
	}
	public static String errorOtherInquiry() {
		return
		"エラーが発生しました。\n管理者にお問い合わせください。\n[{0}]";
	}

	// 各ダイアログのタイトル
	public static String dialogTitleError() {
		return
		"エラー";
	}
	
	// 各ダイアログのボタン名
	public static String purchaseDialogCloseButton() {
		return
		"閉じる";
	}


	// 購入額確認アラートの表記
	public static String amountAlertTitle() {
		return 
		"購入額確認";
	}
	/**
	 * The {0} slot takes the monthly yen amount, tax included, that this purchase would exceed.
	 * The OK and cancel texts below label the alert's buttons.
	 */
	public static String amountAlertMessage() {
		return 
		"この購入を行うことで１ヶ月の購入が{0}円（税込）を超えます。購入を続けますか？";
	}
	public static String amountAlertButtonOK() {
		return 
		"続ける";
	}
	public static String amountAlertButtonCancel() {
		return 
		"やめる";
	}

}
