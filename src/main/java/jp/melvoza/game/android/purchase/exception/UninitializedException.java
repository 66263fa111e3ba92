package jp.melvoza.game.android.purchase.exception;

/**
 * Thrown when the purchase library is used before it is created or set up.
 */
public class UninitializedException extends RuntimeException {

    public UninitializedException(String tag, String message) {
        super(tag + ": " + message);
    }
}
