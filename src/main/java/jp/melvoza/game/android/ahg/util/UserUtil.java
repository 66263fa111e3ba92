package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;

/**
 * The user's sign-in state through the SDK: login check (graph me), logout, stored OAuth data and
 * the user's icon.
 */
public class UserUtil {

	public interface LoginCheckCallBack {
		void alreadyLogin(MelvozaUserData userData);

		void checkLoginFail(HttpRequestException e);
	}

	public interface LogoutCallback {
		void logoutSuccess();

		void logoutFail(SolvoriaException e);
	}

	public interface UserIconCallback {
		void userIcon(Bitmap bitmap);
	}

	private UserUtil() {
	}

	/**
	 * Asks the sign-in server who is signed in. On success the user is kept in MelvozaUserData.
	 * The SDK answers on the main thread.
	 */
	public static void checkLogin(final Context context, final LoginCheckCallBack callback) {
		Solvoria.internalApi().graphMe(new AsyncResponseListener() {
			@Override
			public void onSuccess(Object result, Response response) {
				GraphObject user = (GraphObject) result;
				MelvozaUserData userData = MelvozaUserData.getInstance(context);
				userData.setUser(user.id, user.name);
				callback.alreadyLogin(userData);
			}

			@Override
			public void onFailure(HttpRequestException e) {
				callback.checkLoginFail(e);
			}
		});
	}

	/**
	 * Signs out through the SDK. Like the SDK's own data, the user and the stored OAuth data are
	 * forgotten at once, whether or not the sign-in server can be told.
	 */
	public static void logout(Context context, FragmentManager fragmentManager, final LogoutCallback callback) {
		MelvozaUserData.getInstance(context).clear();
		PreferenceUtil.setOAuthInfo("", "", 0, "", "", context);
		Solvoria.oAuth().logout(fragmentManager, new Solvoria.Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				callback.logoutSuccess();
			}

			@Override
			public void onFailure(SolvoriaException e) {
				callback.logoutFail(e);
			}
		});
	}

	public static boolean isHaveOAuthId(Context context) {
		return !TextUtils.isEmpty(PreferenceUtil.getOAuthId(context));
	}

	public static boolean isHaveAccessToken(Context context) {
		return !TextUtils.isEmpty(PreferenceUtil.getAccessToken(context));
	}

	/**
	 * Loads the user's icon from the native API on a worker thread and hands it over on the main
	 * thread; null when there is no user or no icon.
	 */
	public static void getUserIcon(final String userId, final UserIconCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(userId)) {
					try {
						String url = Util.addParamToUrl(GamePlatformSetting.NATIVE_API_URL + "user/icon", "userId", userId);
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setConnectTimeout(15000);
						connection.setReadTimeout(15000);
						try (InputStream in = connection.getInputStream()) {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							connection.disconnect();
						}
					} catch (Exception e) {
						LogUtil.w("AHG@ UserUtil getUserIcon() : no icon", e);
					}
				}
				final Bitmap icon = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.userIcon(icon);
					}
				});
			}
		}).start();
	}
}
