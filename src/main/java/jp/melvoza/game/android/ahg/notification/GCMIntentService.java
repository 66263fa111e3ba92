/*
 * Turns each incoming GCM push message into one status-bar notification. onMessage hands the
 * intent to an inline DefaultReceiveHandler, whose addNotification builds the notification from
 * the message extras and posts it. generateNotification reads the app icon and label, the text
 * (optionally personalised with the user's nickname), the GrowthPush notification id, a URL and a
 * sound name, and makes a tap open OpenNotificationActivity. The static helpers for the notiSe
 * sound switch and the sound lookup are also used by LocalNotificationReceiver. getUrlExtra reads
 * back and removes the URL that putUrlExtra stores on the tap intent.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.Util;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.handler.DefaultReceiveHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Extra key under which the tap intent carries the push URL; putUrlExtra writes it and
	 * getUrlExtra reads and then removes it.
	 */
	private static final String INTENT_KEY_URL_EXTRA = "jp.melvoza.game.android.ahg.gcm.intentKeyUrl";
	
	public GCMIntentService() {
		
		// This is the same sender id that GpNotiApi.registerInBackground registers with, so
		// messages sent to that registration arrive here.
		super(GameSetting.GOOGLE_SENDER_ID);
	}
	/**
	 * GCMサーバへの登録解除完了通知
	 * @param context 
	 * @param registrationId 
	 */
	@Override
	protected void onDeleted(Context context, String registrationId) {
		GpNoti.getInstance().getLogger().warning(
				"GCM Registration unregistered. " +
						"onUnregistered registrationId : " + registrationId);
	}
	/**
	 * GCMサーバへの登録に失敗
	 * @param context
	 */
	@Override
	public void onSendError(Context context) {
		LogUtil.e("GCM Registration failed.");
	}

	/**
	 * GCMの通知受信
	 *
	 * @param context context
	 * @param intent  intent
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {

		LogUtil.d("GCM Message received.");
		// 通知表示
		showNotification(context, intent);
	}

	/**
	 * 通知表示
	 *
	 * @param context context
	 * @param intent  intent
	 */
	private void showNotification(final Context context, final Intent intent) {

		// フレームワークの通知受信ハンドラを使う場合
		DefaultReceiveHandler handler = new DefaultReceiveHandler() {
				@Override
				public void showAlert(Context context, Intent intent) {
					//Do Nothing
					// もしアラートも出したくなければ、super.showAlertも呼ばずに、空メソッドとする
				}

				@Override
				public void addNotification(
						Context context, Intent intent
				) {
					// Without extras there is nothing to build from, so the push is dropped
					// without a notification.
					if (context == null || intent == null || intent.getExtras() == null) {
						return;
					}

					NotificationManager notificationManager
							= (NotificationManager)
							context.getSystemService(Context.NOTIFICATION_SERVICE);

					Notification notification = generateNotification(intent.getExtras());
					if (notification == null) {
						return;
					}

					// The fixed tag "GpNoti" plus package name and id 1 mean each new push
					// replaces the one still shown instead of stacking.
					String name = "GpNoti" + context.getPackageName();
					int id = 1;
					notificationManager.notify(name, id, notification);
				}
				// Returns null, so nothing is posted, when the app info is missing, the GrowthPush
				// JSON is malformed or lacks notificationId, no PendingIntent is made, or setting
				// the defaults throws a SecurityException.
				private Notification generateNotification(Bundle extras) {

					LogUtil.d("AHG@ debug GCMIntentService generateNotification() START.");

					//通知設定
					PackageManager packageManager =
							GCMIntentService.this.getApplicationContext().
									getPackageManager();
					ApplicationInfo ai = null;
					int iconId = 0;
					String appName = null;
					try {
						ai = packageManager.getApplicationInfo(
								GCMIntentService.this.getApplicationContext().getPackageName(), 0);
						iconId = ai.icon;
						appName = packageManager.getApplicationLabel(ai).toString();
					} catch (PackageManager.NameNotFoundException e) {
						LogUtil.e("AHG@ debug GCMIntentService generateNotification() NameNotFoundException ", e);
						return null;
					}

					String message
							= extras.getString("message");
					String soundFileName
							= GCMIntentService.this.getSoundFileName(extras);

					// message replace.
					if (extras.containsKey("replaceMessage")) {
						String replaceMsg = extras.getString("replaceMessage");
						if (!TextUtils.isEmpty(replaceMsg)
								&& replaceMsg.contains("ame_nick_name")) {
							LogUtil.d("AHG@ debug GCMIntentService generateNotification() replaceMessage : "
									+ replaceMsg);
							String userName = MelvozaUserData.getInstance(
									GCMIntentService.this.getApplicationContext()).getName();
							if (!TextUtils.isEmpty(userName)) {
								message = replaceMsg.replace("ame_nick_name", userName);
							}
						}
					}

					LogUtil.d("AHG@ debug GCMIntentService generateNotification() message : " + message);
					
					//GrowthPush
					Intent receiveIntent = new Intent(GCMIntentService.this.getApplicationContext(), OpenNotificationActivity.class);
					// A "growthpush" extra must be JSON with a notificationId string, which rides
					// on the tap intent so the open can be reported.
					String json = extras.getString("growthpush");
					if (json != null) {
						try {
							LogUtil.d("AHG@ debug GCMIntentService generateNotification() GrowthPush Json : " + json);
							JSONObject jsonObj = new JSONObject(json);
							String notiId = jsonObj.getString("notificationId");
							receiveIntent.putExtra("notificationId", notiId);
						} catch (JSONException e) {
							LogUtil.e("AHG@ debug GCMIntentService generateNotification() JSONException", e);
							return null;
						}
					}

					//ピンポイントブロードキャスト
					String url = GCMIntentService.this.getUrl(extras);
					if (!TextUtils.isEmpty(url)) {
						putUrlExtra(url, receiveIntent);
					}

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
					// extras are overwritten by those of the latest push.
					PendingIntent contentIntent =
							PendingIntent.getActivity(
									GCMIntentService.this.getApplicationContext(),
									0, receiveIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					if (contentIntent == null) {
						LogUtil.e("AHG@ debug GCMIntentService generateNotification() pendingIntent is null.");
						return null;
					}
					// The "message" extra may be absent, so null becomes empty text. Auto-cancel
					// removes the notification once it is tapped.
					NotificationCompat.Builder builder
							= new NotificationCompat.Builder(
							GCMIntentService.this.getApplicationContext())
							.setTicker(appName)
							.setSmallIcon(iconId)
							.setContentTitle(appName)
							.setContentText((message != null) ? message : "")
							.setContentIntent(contentIntent)
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true);

					/* SE on/off */
					if (!GCMIntentService.isNotiSeEnable(GCMIntentService.this.getApplicationContext()) ||
							(GCMIntentService.isNotiSeEnable(GCMIntentService.this.getApplicationContext()) &&
							SoundEnableUtil.getSoundEnable(GCMIntentService.this.getApplicationContext(), SoundEnableUtil.KEY_NOTI_SE))) {
						// Reached when the notiSe switch in sidebar.json is off, or when it is on
						// and the user's notification-sound setting is enabled. Otherwise the
						// notification has no sound, vibrate or lights defaults.
						LogUtil.d("AHG@ debug GCMIntentService generateNotification() Sound File Name : " + soundFileName);
						Uri soundUri = getNotiSoundUriFromSoundName(GCMIntentService.this.getApplicationContext(), soundFileName);
						if (soundUri != null) {
							builder.setSound(soundUri);
						}
						else {
							//通知設定をして、defaultデバイスの設定とする
							builder.setDefaults(Notification.DEFAULT_SOUND);
						}
						try {
							// This call replaces the defaults set just above: vibrate and lights
							// are always set, and the default sound only when no sound resource
							// was found.
							builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS
									| (soundUri == null ? Notification.DEFAULT_SOUND : 0));
						} catch (SecurityException e) {
							LogUtil.e("AHG@ debug GCMIntentService generateNotification() SecurityException : ", e);
							return null;
						}
					}
					return builder.build();
				}
			};
		handler.addNotification(
				context, intent);
	}

	/**
	 * Returns null when the "url" extra is absent.
	 */
	private String getUrl(Bundle bundle) {
		String url = null;
		if (bundle.containsKey("url")) {
			url = bundle.getString("url");
		}
		return url;
	}

	/**
	 * Reads the notiSe flag from the bundled sidebar.json; the result is false when the key is
	 * missing or the JSON does not parse.
	 */
	public static boolean isNotiSeEnable(final Context context) {
		String json = Util.getJsonString(context, "sidebar.json");
		JSONObject setting = null;
		boolean isEnable = false;
		try {
			setting = new JSONObject(json);
			if (setting.has("notiSe")) {
				isEnable = setting.getBoolean("notiSe");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isEnable;
	}

	/**
	 * The sound name comes from the "sound" key of a JSON string in the "aps" extra; the result is
	 * null when either is missing or the JSON is malformed.
	 */
	private String getSoundFileName(Bundle bundle) {
		String soundFileName = null;

		if (bundle.containsKey("aps")) {
			String apsValue = bundle.getString("aps");
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(apsValue);
				if (jsonObj.has("sound")) {
					soundFileName = jsonObj.getString("sound");
				}
			} catch (JSONException e) {
				soundFileName = null;
				e.printStackTrace();
			}
		}

		LogUtil.d("AHG@ debug GCMIntentService getSoundFileName() : " + bundle + " -> " + soundFileName);

		return soundFileName;
	}

	/**
	 * サウンドファイル名からサウンドURIを取得
	 * @param context context
	 * @param fullSoundFileName サウンドファイル名(拡張子込)
	 * @return サウンドURI/一致なし:Push_Sound, Push_Soundなし:null
	 */
	public static Uri getNotiSoundUriFromSoundName (Context context, String fullSoundFileName) {
		int soundId = 0;
		Uri soundUri = null;

		// The name is looked up as a raw resource without its extension: "bell.mp3" becomes
		// "bell", giving its raw id, or 0 when there is none.
		if (!TextUtils.isEmpty(fullSoundFileName)) {
			String soundFileName = removeExtension(fullSoundFileName);
			soundId = context.getResources().getIdentifier(soundFileName, "raw", context.getPackageName());
			LogUtil.d("AHG@ debug GCMIntentService getNotiSoundUriFromSoundName() Sound File Name : " + soundFileName + "/" + soundId);
		}
		// A matched resource is used only while notiSe is on. Otherwise, or with no match, the raw
		// push_sound is the fallback, and null is returned when that is missing too.
		if (isNotiSeEnable(context) && soundId != 0) {
			soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
		}
		else {
			int pushSoundId = context.getResources().getIdentifier("push_sound", "raw", context.getPackageName());
			if (pushSoundId != 0) {
				soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + pushSoundId);
			}
		}
		return soundUri;
	}

	private static String removeExtension(String strName){
		if(strName == null)
			return null;
		String separator = ".";
		// Only the last dot counts: "a.b.mp3" gives "a.b", and a name with no dot is returned
		// unchanged.
		int seperatorIndex = strName.lastIndexOf(separator);
		if (seperatorIndex != -1)
			strName = strName.substring(0, seperatorIndex);

		return strName;
	}

	public static String getUrlExtra(Intent intent) {
		String url = null;

		if (intent.hasExtra(INTENT_KEY_URL_EXTRA)) {
			url = intent.getStringExtra(INTENT_KEY_URL_EXTRA);
			// Removing the extra makes the URL one-shot, so a second call on the same intent
			// returns null.
			intent.removeExtra(INTENT_KEY_URL_EXTRA);
		}

		return url;
	}

	public static void putUrlExtra(String url, Intent intent) {
		// A null intent or an empty URL is ignored, and the intent is left without the key.
		if (intent == null || TextUtils.isEmpty(url)) {
			return;
		}

		intent.putExtra(INTENT_KEY_URL_EXTRA, url);
	}
}
