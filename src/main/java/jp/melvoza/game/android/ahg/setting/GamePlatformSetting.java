package jp.melvoza.game.android.ahg.setting;

import java.util.List;
import java.util.ResourceBundle;

/**
 * The game platform's servers and rules, read once from the bundle "game_platform".
 */
public class GamePlatformSetting extends BaseSetting {

	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("game_platform");

	/** Path part that marks the coin purchase page. */
	public static final String URL_BUY_COIN = getString("URL_BUY_COIN", resourceBundle);

	/** "dev", "stg" or "pro". */
	public static final String PURCHASE_ENVIRONMENT = getString("PURCHASE_ENVIRONMENT", resourceBundle);

	/** Base URL of the game's native API (restrictions, update check, blacklist, user icon). */
	public static final String NATIVE_API_URL = getString("NATIVE_API_URL", resourceBundle);

	public static final String GAME_COMMON_API_USER_SESSION_API_URL
			= getString("GAME_COMMON_API_USER_SESSION_API_URL", resourceBundle);

	public static final String GP_NOTI_API_URL = getString("GP_NOTI_API_URL", resourceBundle);

	public static final List<String> DEKA_BUY_COIN_URL_LIST = getList("DEKA_BUY_COIN_URL_LIST", resourceBundle);

	public static final List<String> FOOTER_LINK_DISABLE_LIST = getList("FOOTER_LINK_DISABLE_LIST", resourceBundle);

	public static final List<String> LOGIN_DOMAIN_LIST = getList("LOGIN_DOMAIN_LIST", resourceBundle);

	public static final String PARAM_NAME_FRM_ID = getString("PARAM_NAME_FRM_ID", resourceBundle);

	public static final String RULES_URL = getString("RULES_URL", resourceBundle);
}
