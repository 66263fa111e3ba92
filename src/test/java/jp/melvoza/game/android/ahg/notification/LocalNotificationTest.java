package jp.melvoza.game.android.ahg.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The bridge's setLocalNotification / cancelLocalNotification, through the alarm and the receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void aSetNotificationFiresItsReceiverAndACancelledOneDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        long at = System.currentTimeMillis() + 60_000;
        LocalNotificationManager.setLocalNotification(7, "Stamina is full", at, "", app);
        LocalNotificationManager.setLocalNotification(8, "cancelled", at, "", app);
        LocalNotificationManager.cancelLocalNotification(8, app);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(at, alarms.get(0).getTriggerAtMs());
        shadowOf(alarmManager).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Stamina is full", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
