/*
 * Schedules and cancels one-shot alarms that broadcast to LocalNotificationReceiver, each keyed by
 * its message id as the PendingIntent request code, so setting and cancelling must use the same
 * id.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Local notifications: an alarm per message id that fires LocalNotificationReceiver with the
 * message and sound at the given time (epoch milliseconds). Setting an id again replaces it.
 */
public class LocalNotificationManager {

	private LocalNotificationManager() {
	}

	public static void setLocalNotification(int messageId, String message, long notificationTime, String soundId,
			Context context) {
		Intent intent = new Intent(context, LocalNotificationReceiver.class)
				.putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE_ID, messageId)
				.putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE, message)
				.putExtra(LocalNotificationReceiver.TAG_NOTI_SOUND_ID, soundId);
		// The same id and target with FLAG_UPDATE_CURRENT reuse the PendingIntent with the new
		// extras, so the alarm replaces any earlier one; RTC_WAKEUP fires at wall-clock time even
		// while the device sleeps.
		alarmManager(context).set(AlarmManager.RTC_WAKEUP, notificationTime,
				PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void cancelLocalNotification(int messageId, Context context) {
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// Extras do not count when PendingIntents are matched, so a bare intent finds the stored
		// one; FLAG_NO_CREATE returns null when none exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageId, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			alarmManager(context).cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
