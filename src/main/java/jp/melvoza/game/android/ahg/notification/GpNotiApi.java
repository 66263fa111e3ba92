/*
 * Process-wide singleton that sets up the push client (GpNoti) and the GCM registration, and
 * forwards the user id and registration id to it. initialize must run first. Until then,
 * getUserPreference and getRegistrationId return "" and registerInBackground does nothing.
 * registerInBackground fetches a GCM id off the main thread, hands it to setRegisterClient and
 * stores it with the app version code.
 */
package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.model.Environment;

public class GpNotiApi {
	private GpNotiUserPreference userPreference;
	private GpNotiGCMRegister gcmRegister;
	/**
	 * Eagerly created single instance; the constructor is private, so getInstance is the only way
	 * to reach it.
	 */
	private static final GpNotiApi instance = new GpNotiApi();
	private static final boolean isDebug = Config.IS_DEBUG;
	/**
	 * These flags are static: the user id reaches GpNoti at most once per process (later values are
	 * ignored), the registration id once, and once more after the user id is set.
	 */
	private static boolean isSetUserId = false;
	private static boolean isRegisterClient = false;
	private Context sendEventContext;
	private String dl_asUserId;
	private String dl_birthday;
	private String dl_gender;
	private String dl_locale;
	Handler mHandler;
	private boolean initialized = false;

	/**
	 * Constructor.
	 */
	private GpNotiApi() {}

	/**
	 * インスタンスの取得。
	 * @return インスタンス
	 */
	public static  GpNotiApi getInstance() {
		return instance;
	}

	/**
	 * 初期化処理。<br>
	 *  
	 * @param context Context
	 */
	public void initialize(Context context) {
		LogUtil.d("AHG@ debug GpNotiApi initialize()");
		userPreference = new GpNotiUserPreference();
		userPreference.initSharedPreferences(context);

		gcmRegister = new GpNotiGCMRegister();
		gcmRegister.initSharedPreferences(context);

		// gameCode が未設定の場合は行わない。
		if (!"".equals(GameSetting.GP_NOTI_GAME_CODE)) {
			GpNoti.getInstance().initialize(
					context, 
					GamePlatformSetting.GP_NOTI_API_URL,
					GameSetting.GP_NOTI_GAME_CODE,
					GameSetting.GP_NOTI_GAME_KEY,
					GameSetting.GP_NOTI_GAME_SECRET,
					(isDebug)? Environment.development : Environment.production,
					isDebug
				);
		} else {
			LogUtil.d("AHG@ debug GpNotiApi initialize(): GameCode is not set.");
		}
		// User-Agent設定
		setUserAgent(Solvoria.getUserAgent());
		initialized = true;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * User-Agent設定。
	 * @param userAgent UserAgent
	 */
	public void setUserAgent(String userAgent) {
		GpNoti.getInstance().setUserAgent(userAgent);
	}

	/**
	 * ユーザーIDの設定。<br>
	 */
	public void setUserId(String userId) {
		if(!isSetUserId && !"".equals(userId))
		{
			LogUtil.d("AHG@ debug GpNotiApi setUserId() " + userId);
			GpNoti.getInstance().setUserId(userId);
			isSetUserId = true;
			// the next setRegisterClient hands the user id on to the push server (a sign-in after the registration)
			isRegisterClient = false;
		}
	}

	/**
	 * 保存されたユーザーIDの設定。<br>
	 */
	public void setUserIdFromPreference() {
		// Fills in a user id only when GpNoti has none. The stored "asUserId" preference is used,
		// and an empty value means no id has been saved.
		if (TextUtils.isEmpty(GpNoti.getInstance().getUserId())) {
			if ("".equals(getUserPreference("asUserId"))) {
				LogUtil.d("AHG@ debug GpNotiApi setUserIdFromPreference() : UserID is not set.");
			}
			else {
				setUserId(getUserPreference("asUserId"));
				LogUtil.d("AHG@ debug GpNotiApi setUserIdFromPreference() : UserID is setted.");
			}
		}
	}

	int counter = 0;
	boolean isExecuted = false;
	/**
	 * Polls every 500 ms whether GpNoti holds asUserId. Checks run at 0.5, 1.0, 1.5, 2.0 and 2.5
	 * s, and the run at 3.0 s sees counter 5 and stops. counter and isExecuted are never reset, so
	 * later calls post a run that does nothing.
	 */
	public void delaySetFirstTag(final String asUserId, final String birthday, final String gender, final String locale) {
		LogUtil.d("AHG@ debug GpNotiApi delaySetFirstTag()");
		dl_asUserId = asUserId;
		dl_birthday = birthday;
		dl_gender = gender;
		dl_locale = locale;

		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread.
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 1回実行されたか、5回以上実行しているなら処理しない
				if (!isExecuted && counter < 5) {
					if (GpNoti.getInstance().isSetUserId(dl_asUserId)) {
						isExecuted = true;
					} else {
						mHandler.postDelayed(this, 500);
						counter++;
					}
				}
			}
		}, 500);
	}

	/**
	 * User Preference取得。<br>
	 *
	 * @param prefKey Preferenceキー
	 * @return プリファレンスの値
	 */
	public String getUserPreference(String prefKey) {
		// Preferenceが準備できていない場合
		if (userPreference == null) {
			return "";
		}
		return userPreference.getUserPreference(prefKey);
	}

	public void setContextForSendEvent(Context context) {
		sendEventContext = context;
	}

	/**
	 * GCMの登録ID取得。<br>
	 */

	public String getRegistrationId(int versionCode) {
		if (gcmRegister == null) {
			LogUtil.d("AHG@ debug GpNotiApi getRegistrationId gcmRegister is null");
			return "";
		}
		return gcmRegister.getRegistrationId(versionCode);
	}

	public void registerInBackground(final Context context, final int versionCode, final RegistCallback callback) {
		if (gcmRegister == null) {
			LogUtil.d("AHG@ debug GpNotiApi registerInBackground gcmRegister is null");
			return;
		}

		// Registration runs on a background thread because gcm.register does network I/O.
		// onPostExecute calls the callback on the main thread whether registration worked or
		// failed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm =
							GoogleCloudMessaging.getInstance(context);
					String regID = gcm.register(GameSetting.GOOGLE_SENDER_ID);
					// The id is sent to GpNoti before it is saved together with the caller's
					// versionCode.
					setRegisterClient(regID);
					gcmRegister.storeRegistrationId(regID, versionCode);

				} catch (IOException ex) {
					// 登録失敗時は保存済みの登録IDをクリアする。
					gcmRegister.storeRegistrationId("", 0);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(callback != null) callback.onRegistered();
			}
		}.execute(null, null, null);
	}
	public interface RegistCallback{
		void onRegistered();
	}

	public void setRegisterClient(String regID) {
		// Empty ids are ignored. After one send, later ids are dropped until setUserId clears the
		// flag.
		if(!isRegisterClient && !"".equals(regID))
		{
			LogUtil.d("AHG@ debug GpNotiApi setRegisterClient() " + regID);
			GpNoti.getInstance().registerClient(regID);
			isRegisterClient = true;
		}
	}
}
