package jp.melvoza.game.android.purchase.util;

import java.text.MessageFormat;

import jp.melvoza.game.android.purchase.log.Logger;

/**
 * Fills the "{0}" placeholders of the RString error texts.
 */
public class HandleErrorMessage {

    private HandleErrorMessage() {
    }

    /**
     * @param className the caller's tag, for the log
     * @return the formatted text, or the pattern itself when it can't be formatted
     */
    public static String messageFormat(String className, String pattern, Object... args) {
        try {
            return MessageFormat.format(pattern, args);
        } catch (Exception e) {
            Logger.w(className, "**** MessageFormat Error: " + pattern);
            return pattern;
        }
    }
}
