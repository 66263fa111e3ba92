package jp.melvoza.game.android.ahg.api;

import android.content.Context;

import com.solvoria.android.sdk.common.Solvoria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's native API: function restrictions per package and version, the update check and the
 * domain blacklist (GamePlatformSetting.NATIVE_API_URL + app/restriction, app/version,
 * app/blacklist; JSON answers).
 */
public class NativeApi extends BaseApi {

	public interface NativeApiCallback {
		void onSuccess(Object responseData);

		/** reasonCode: the HTTP status, -1 without a response, 0 for an unreadable answer. */
		void onFail(int reasonCode);
	}

	public interface FunctionRestrictionCallback {
		void restrictedListCb(List<String> restrictions);

		void restrictFailedCb(int statusCode);
	}

	private static volatile List<String> blackList = Collections.emptyList();

	private static String url(String path, String packageName, String versionName) {
		String url = addParamToUrl(GamePlatformSetting.NATIVE_API_URL + path, "packageName", packageName);
		return versionName == null ? url : addParamToUrl(url, "version", versionName);
	}

	/**
	 * Blocks the calling thread and calls back on it (SplashActivity waits on a latch in the main
	 * thread meanwhile).
	 */
	public static void checkFunctionRestrictionSync(String packageName, String versionName, Context context,
			FunctionRestrictionCallback callback) {
		getHttpGETResponseSync(Solvoria.getUserAgent(), url("app/restriction", packageName, versionName), null, null,
				restrictionCallback(callback));
	}

	/** Calls back on the main thread. */
	public static void checkFunctionRestriction(String packageName, String versionName, Context context,
			FunctionRestrictionCallback callback) {
		getHttpGETResponse(Solvoria.getUserAgent(), url("app/restriction", packageName, versionName), null, null,
				restrictionCallback(callback));
	}

	private static BaseApiCallbackString restrictionCallback(final FunctionRestrictionCallback callback) {
		return new BaseApiCallbackString() {
			@Override
			public void onFinish(int statusCode, String responseString) {
				List<String> list = statusCode == 200 ? readList(responseString, "restrictions") : null;
				if (list == null) {
					callback.restrictFailedCb(statusCode == 200 ? 0 : statusCode);
				} else {
					callback.restrictedListCb(list);
				}
			}
		};
	}

	/** Calls back on the main thread with a CheckUpdateResult. */
	public static void checkUpdate(String packageName, String versionName, Context context,
			final NativeApiCallback callback) {
		getHttpGETResponse(Solvoria.getUserAgent(), url("app/version", packageName, versionName), null, null,
				new BaseApiCallbackString() {
					@Override
					public void onFinish(int statusCode, String responseString) {
						if (statusCode != 200) {
							callback.onFail(statusCode);
							return;
						}
						try {
							JSONObject json = new JSONObject(responseString);
							callback.onSuccess(new CheckUpdateResult(json.getBoolean("forceUpdate"),
									json.getBoolean("showUpdateAlert"), json.optString("updateUrl")));
						} catch (JSONException e) {
							LogUtil.e("AHG@ NativeApi checkUpdate() : bad answer", e);
							callback.onFail(0);
						}
					}
				});
	}

	/** Fetches the blacklist and keeps it for getBlackList(); calls back on the main thread. */
	public static void getBlackList(String packageName, Context context, final NativeApiCallback callback) {
		getHttpGETResponse(Solvoria.getUserAgent(), url("app/blacklist", packageName, null), null, null,
				new BaseApiCallbackString() {
					@Override
					public void onFinish(int statusCode, String responseString) {
						List<String> list = statusCode == 200 ? readList(responseString, "blacklist") : null;
						if (list == null) {
							callback.onFail(statusCode == 200 ? 0 : statusCode);
						} else {
							blackList = list;
							callback.onSuccess(list);
						}
					}
				});
	}

	/** The last blacklist fetched; empty until then. */
	public static List<String> getBlackList() {
		return blackList;
	}

	private static List<String> readList(String json, String key) {
		try {
			JSONArray array = new JSONObject(json).getJSONArray(key);
			List<String> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
			return list;
		} catch (JSONException | NullPointerException e) {
			LogUtil.e("AHG@ NativeApi : bad answer for " + key, e);
			return null;
		}
	}
}
