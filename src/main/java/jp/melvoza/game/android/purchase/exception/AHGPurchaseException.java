package jp.melvoza.game.android.purchase.exception;

/**
 * A failed purchase library call, handed to Callback.onFailure: the status (a StatusCode value), the
 * developer message and the text shown to the user (null or empty: no dialog).
 */
public class AHGPurchaseException extends Exception {

    private final int status;
    private final String outputMessage;

    public AHGPurchaseException(int status, String message, String outputMessage) {
        this(status, message, outputMessage, null);
    }

    public AHGPurchaseException(int status, String message, String outputMessage, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.outputMessage = outputMessage;
    }

    public AHGPurchaseException(AHGPurchaseExceptionModel model) {
        this(model.getStatus(), model.getMessage(), model.getOutputMessage());
    }

    public int getStatus() {
        return status;
    }

    public String getOutputMessage() {
        return outputMessage;
    }
}
