package jp.melvoza.game.android.ahg.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The tap target of a push notification: reports the open, starts the launcher activity with the
 * pushed URL, and closes.
 */
public class OpenNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a tap may start the app: the push client and the user it reports for are set up as the splash does
		GpNotiApi.getInstance().initialize(this);
		GpNotiApi.getInstance().setUserIdFromPreference();
		GpNotiSendEvent.notiOpen(getIntent().getStringExtra("notificationId"));

		// Explicit (no MAIN/LAUNCHER): the splash runs even when the app's task already exists.
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Intent intent = new Intent().setComponent(launch.getComponent());
		GCMIntentService.putUrlExtra(GCMIntentService.getUrlExtra(getIntent()), intent);
		startActivity(intent);
		finish();
	}
}
