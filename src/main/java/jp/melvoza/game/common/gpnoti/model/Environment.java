package jp.melvoza.game.common.gpnoti.model;

/**
 * The push server's environment a client registers in.
 */
public enum Environment {
	development,
	production
}
