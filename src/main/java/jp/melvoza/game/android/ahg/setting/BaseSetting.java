package jp.melvoza.game.android.ahg.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Reads typed values from a settings bundle. A missing or blank value gives "", the default, or an
 * empty list; lists never hold blank entries.
 */
public class BaseSetting {

	protected static String getString(String key, ResourceBundle resourceBundle) {
		return resourceBundle.containsKey(key) ? resourceBundle.getString(key).trim() : "";
	}

	protected static boolean getBoolean(String key, ResourceBundle resourceBundle) {
		return getBoolean(key, resourceBundle, false);
	}

	protected static boolean getBoolean(String key, ResourceBundle resourceBundle, boolean defaultValue) {
		String value = getString(key, resourceBundle);
		return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	protected static int getInt(String key, ResourceBundle resourceBundle, int defaultValue) {
		String value = getString(key, resourceBundle);
		return value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	/** Entries separated by "|". */
	protected static List<String> getList(String key, ResourceBundle resourceBundle) {
		return split(getString(key, resourceBundle), "|");
	}

	/** Entries separated by commas. */
	protected static List<String> getListSplitCamma(String key, ResourceBundle resourceBundle) {
		return split(getString(key, resourceBundle), ",");
	}

	private static List<String> split(String value, String separator) {
		List<String> list = new ArrayList<>();
		for (String item : value.split(Pattern.quote(separator))) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}
}
