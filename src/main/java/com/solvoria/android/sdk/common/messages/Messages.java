/*
 * Returns the fixed Japanese texts used by the SDK's dialogs. They cover network and login
 * failures, registration errors, the missing-app notice, the unauthorized-app warning with its
 * report form, and button labels. Each call returns a constant or builds the string anew.
 */
package com.solvoria.android.sdk.common.messages;

public class Messages {

    /**
     * Line breaks come from the line.separator system property, which is a single newline on
     * Android.
     */
    public static String getNetworkErrorMessage() {
        return
                "かんたんログインができませんでした。" +
                System.getProperty("line.separator") +
                "ネットワークを確認するか、しばらくしてから再試行してください。";
    }

    public static String getLoginFailedMessage() {
        return "かんたんログインできませんでした。もう一度ログインをお試しください。";
    }

    public static String getRegistrationErrorMessage() {
        return "予期せぬエラーのため登録できませんでした。再度、登録し直してください。";
    }

    public static String getAppNotFoundMessage() {
        return "アプリケーションが見つかりませんでした。アプリケーションをインストール後、再試行してください。";
    }

    public static String getInvalidLoginTitle() {
        return "不正なログイン";
    }

    public static String getUnauthorizedAppMessage() {
        // Callers must pass this through String.format with one argument for %1$s, or the
        // placeholder shows literally.
        return "「%1$s」は Melvoza に認可されていない不正なアプリの可能性があるため、申し訳ありませんがかんたんログインできませんでした。大変お手数ですが、調査のため情報収集にご協力ください。";
    }

    public static String getReportButtonText() {
        return "報告する";
    }

    public static String getCloseButtonText() {
        return "閉じる";
    }

    public static String getReportTitle() {
        return "【報告】Amebaカンタンログイン経由での不正ログイン";
    }

    public static String getReportBody() {
        // Needs two String.format arguments, %1$s then %2$s; the braces around the download-source
        // prompt are full-width characters, not format syntax, so String.format leaves them
        // unchanged.
        return "通報内容：" + System.getProperty("line.separator") +
                "かんたんログイン中に不正なアプリを発見しました。" +
                System.getProperty("line.separator") +
                System.getProperty("line.separator") +
                "ダウンロード元：｛ダウンロード元を記入してください｝" +
                System.getProperty("line.separator") +
                System.getProperty("line.separator") +
                "アプリ名：%1$s" +
                System.getProperty("line.separator") +
                System.getProperty("line.separator") +
                "アプリID：%2$s" +
                System.getProperty("line.separator");
    }

    public static String getConfirmButtonText() {
        return "確認";
    }

    public static String getCancelRegistrationMessage() {
        return "会員登録をキャンセルします。よろしいですか？";
    }

    public static String getOkButtonText() {
        return "OK";
    }

    public static String getCancelButtonText() {
        return "キャンセル";
    }
}
