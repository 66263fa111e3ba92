package jp.melvoza.game.common.gpnoti;

/**
 * A failed call to the push server.
 */
public class GpNotiException extends Exception {

	private static final long serialVersionUID = 1L;

	public GpNotiException(String message) {
		super(message);
	}

	public GpNotiException(String message, Throwable cause) {
		super(message, cause);
	}
}
