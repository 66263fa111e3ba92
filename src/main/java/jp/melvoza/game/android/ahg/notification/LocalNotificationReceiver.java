/*
 * On each broadcast, posts a local notification whose text and sound name come from the broadcast
 * extras and whose tap opens the app's launch activity. It reuses GCMIntentService's notiSe switch
 * and sound lookup, so local and push notifications follow the same sound rules. If the package
 * manager or the launch intent is unavailable, an exception is reported to Crashlytics and nothing
 * is shown.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

public class LocalNotificationReceiver extends BroadcastReceiver {
	public static final String TAG_NOTI_MESSAGE_ID = "local.noti.messageId";
	public static final String TAG_NOTI_MESSAGE = "local.noti.message";
	public static final String TAG_NOTI_SOUND_ID = "local.noti.soundId";

	@Override
	public void onReceive(Context context, Intent intentIn) {

		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null) {
			LogUtil.e("ahg@ LocalNotificationReceiver onReceive() packageManager is null");
			Crashlytics.getInstance().core.logException(new Exception("LocalNotificationReceiver packageManager is null"));
			return;
		}
		Intent newIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		if (newIntent == null) {
			LogUtil.e("ahg@ LocalNotificationReceiver onReceive() newIntent is null");
			Crashlytics.getInstance().core.logException(new Exception("LocalNotificationReceiver newIntent is null"));
			return;
		}

		newIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 with no flags means an existing matching PendingIntent is reused as it
		// is.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, 0);

		// The message id defaults to 0 and is only logged; it does not choose the notification
		// slot.
		int messageId = intentIn.getIntExtra(TAG_NOTI_MESSAGE_ID, 0);
		LogUtil.d("ahg@ notification received: " + messageId);

		String message = intentIn.getStringExtra(TAG_NOTI_MESSAGE);
		String soundFileName = intentIn.getStringExtra(TAG_NOTI_SOUND_ID);

		int iconId = 0;
		try {
			// On NameNotFoundException the icon id stays 0.
			iconId = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appName = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();

		NotificationManager nm =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context.getApplicationContext())
						.setSmallIcon(iconId)
						.setTicker(message)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(appName)
						.setContentText(message)
						.setContentIntent(pendingIntent);

		/* SE on/off */
		if (!GCMIntentService.isNotiSeEnable(context) ||
				(GCMIntentService.isNotiSeEnable(context) &&
						SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_NOTI_SE))) {
			// Reached when notiSe is off, or when it is on and the user's notification-sound
			// setting is enabled. The named raw sound is used, else push_sound, else the device
			// default sound. No vibrate or lights defaults are set here.
			Uri soundUri = GCMIntentService.getNotiSoundUriFromSoundName(context, soundFileName);
			if (soundUri != null) {
				builder.setSound(soundUri);
			}
			else {
				//通知設定をして、defaultデバイスの設定とする
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
		}

		// The fixed id 0 means each local notification replaces the previous one. With no
		// auto-cancel, it stays shown after a tap.
		nm.notify(0, builder.build());
	}
}
