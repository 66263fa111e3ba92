/*
 * Loads the "game" resource bundle once, when the class is initialized, and exposes each of its
 * keys as a public static constant converted by the getString, getBoolean, getInt, getList and
 * getListSplitCamma helpers inherited from BaseSetting. Some calls pass a third argument (false,
 * true, 10 or 0) and others do not, so keys read without one depend entirely on how BaseSetting
 * handles them. Because every value is fixed at class initialization, a change to the bundle is
 * only seen after the process restarts.
 */
package jp.melvoza.game.android.ahg.setting;

import java.util.List;
import java.util.ResourceBundle;

public class GameSetting extends BaseSetting {
	
	/**
	 * This field must stay above every constant, because static fields initialize in textual order
	 * and each initializer below reads it. If getBundle cannot find the bundle, it throws
	 * MissingResourceException, which makes initialization of the whole class fail.
	 */
	private static final ResourceBundle resourceBundle 
		= ResourceBundle.getBundle("game");
	public static final String GAME_DOMAIN
		= getString("GAME_DOMAIN",resourceBundle);
	
	public static final String URL_HOME
		= getString("URL_HOME",resourceBundle);
	public static final String AUTH_DOMAIN
		= getString("AUTH_DOMAIN",resourceBundle);
	
	public static final String BASICAUTH_USERNAME
		= getString("BASICAUTH_USERNAME",resourceBundle);
		
	public static final String BASICAUTH_PASS
		= getString("BASICAUTH_PASS",resourceBundle);
		
	public static final String GAME_CODE
		= getString("GAME_CODE",resourceBundle);
	
	public static final String COOKIE_NAME_SESSION
		= getString("COOKIE_NAME_SESSION",resourceBundle);
	
	public static final String BUNDLE_ID
		= getString("BUNDLE_ID",resourceBundle);
	
	/**
	 * Declared as the boxed Boolean, while BUTTON_TEXT and DISABLE_EASY_LOGIN below are primitive
	 * boolean and take no default argument.
	 */
	public static final Boolean HEADER_TRANSPARENT
		= getBoolean("HEADER_TRANSPARENT", resourceBundle, false);
	public static final Boolean FOOTER_TRANSPARENT
		= getBoolean("FOOTER_TRANSPARENT", resourceBundle, false);

	public static final List<String> FOOTER_LINK_DISABLE_LIST
		= getList("FOOTER_LINK_DISABLE_LIST", resourceBundle);
	
	public static final boolean BUTTON_TEXT
		= getBoolean("BUTTON_TEXT", resourceBundle);

	public static final boolean DISABLE_EASY_LOGIN
		= getBoolean("DISABLE_EASY_LOGIN", resourceBundle);
	
	/**
	 * Util.isHardwareAccelerated checks whether Build.MODEL contains any entry of this list as a
	 * substring.
	 */
	public static final List<String> DISABLE_HWA_BUILD_MODEL_LIST
			= getListSplitCamma("DISABLE_HWA_BUILD_MODEL_LIST", resourceBundle);
	
	public static final String GP_NOTI_GAME_CODE
		=getString("GP_NOTI_GAME_CODE", resourceBundle);
	
	public static final String GP_NOTI_GAME_KEY
		=getString("GP_NOTI_GAME_KEY", resourceBundle);
	
	public static final String GP_NOTI_GAME_SECRET
		=getString("GP_NOTI_GAME_SECRET", resourceBundle);
	
	public static final String GOOGLE_SENDER_ID
		=getString("GOOGLE_SENDER_ID", resourceBundle);
	
	public static final String BOOT_STRAP_URL
		= getString("BOOT_STRAP_URL", resourceBundle);
	
	public static final String TUTORIAL_FINISH_URL
		= getString("TUTORIAL_FINISH_URL", resourceBundle);
	
	public static final String AGP_WINDOW_URL
		= getString("AGP_WINDOW_URL", resourceBundle);

	public static final String INCENTIVE_WALL_URL
		= getString("INCENTIVE_WALL_URL", resourceBundle);

	/**
	 * These two lists are read independently, so nothing here checks that they have matching
	 * lengths.
	 */
	public static final List<String> CAMP_TRACKING_URL
		= getList("CAMP_TRACKING_URL", resourceBundle);
	public static final List<String> CAMP_TRACKING_NUMBERS
		= getList("CAMP_TRACKING_NUMBERS", resourceBundle);


	public static final boolean ENABLE_REVIEW_DIALOG
		= getBoolean("ENABLE_REVIEW_DIALOG", resourceBundle, true);

	/**
	 * Both counts fall back to 10 when the helper uses its default argument.
	 */
	public static final int BOOT_TRIGGER_COUNT
		= getInt("BOOT_TRIGGER_COUNT", resourceBundle, 10);

	public static final int SHOW_OPTIONAL_DIALOG_COUNT
		= getInt("SHOW_OPTIONAL_DIALOG_COUNT", resourceBundle, 10);

	public static final Boolean USE_GOOGLE_ANALYTICS
		= getBoolean("USE_GOOGLE_ANALYTICS", resourceBundle, false);

	public static final String FOX_START_UP_CONVERSION_URL
		= getString("FOX_START_UP_CONVERSION_URL", resourceBundle);

	/**
	 * The default argument here is 0.
	 */
	public static final int FORCE_GC_INTERVAL_SECOND
		= getInt("FORCE_GC_INTERVAL_SECOND", resourceBundle, 0);

	public static final String URL_COIN_LIST
		= getString("URL_COIN_LIST", resourceBundle);

	public static final String URL_COIN_BALANCE
		= getString("URL_COIN_BALANCE", resourceBundle);

	public static final String RSA_PUBLIC_KEY
		= getString("RSA_PUBLIC_KEY", resourceBundle);

	/**
	 * Unlike most booleans here, this one is passed true as its default.
	 */
	public static final boolean USE_TEST_PRODUCT_ID
		= getBoolean("USE_TEST_PRODUCT_ID", resourceBundle, true);
}
