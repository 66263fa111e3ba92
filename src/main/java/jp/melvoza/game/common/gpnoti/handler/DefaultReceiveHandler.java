/*
 * Turns the "message" extra of a received push Intent into a long toast, or into a notification
 * with the app's label and icon. Tapping the notification opens the app's launch activity and
 * dismisses the notification.
 */
package jp.melvoza.game.common.gpnoti.handler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

/**
 * Shows a received push message as a toast and as a notification that opens the app.
 */
public class DefaultReceiveHandler implements ReceiveHandler {

	@Override
	public void showAlert(Context context, Intent intent) {
		Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
	}

	@Override
	public void addNotification(Context context, Intent intent) {
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The notification is posted with the tag "GpNoti" plus the package name and id 1, so each
		// new one replaces the previous one instead of stacking.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify("GpNoti" + context.getPackageName(), 1, builder.build());
	}
}
