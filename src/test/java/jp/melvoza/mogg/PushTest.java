/*
 * Exercises push and local notifications end to end under Robolectric. push() sends the c2dm
 * RECEIVE broadcast, runs the main looper so the receiver starts GCMIntentService, then builds and
 * starts that service itself and returns the first notification posted. tap() fires a
 * notification's content intent and follows the activities it starts until the splash, which
 * followSplash and open carry on to the game screen. bridge() hands native-bridge JSON to the game
 * WebView's client, which is how local notifications and result points are requested. PushStub
 * records what reached the push server, and tests poll those records with AppDriver.await.
 */
package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.ahg.notification.GCMIntentService;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.mogg.activity.MainActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.PushStub;
import stubserver.StubServer;

/**
 * Push registration, incoming pushes and their tap, local notifications, results sent
 * to the push server. The push client keeps per-process state, so the fresh-install test runs first
 * (tests in name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

    /**
     * Package that the push broadcast is aimed at and that raw resource URIs are built from.
     */
    private static final String PKG = "jp.melvoza.mogg";

    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * Posted notifications are read through this manager's shadow; push() clears it before each
     * delivery.
     */
    private final NotificationManager notifications = driver.app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        // Every test starts with the notification sound switch on; one test turns it off partway
        // through.
        SoundEnableUtil.setSoundEnable(driver.app, true, SoundEnableUtil.KEY_NOTI_SE);
    }

    /** A push as the push service delivers it: the c2dm broadcast, the receiver, the service it starts. */
    private Notification push(String... extras) {
        // Category and package set to PKG address the broadcast to this app's receiver.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG).setPackage(PKG);
        // Extras arrive as key, value pairs; an odd count throws on the missing last value.
        for (int i = 0; i < extras.length; i += 2) {
            receive.putExtra(extras[i], extras[i + 1]);
        }
        // Clearing first makes get(0) below this push's notification and not an earlier one.
        notifications.cancelAll();
        driver.app.sendBroadcast(receive);
        // Running the main looper delivers the broadcast, and the receiver starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(driver.app).getAllStartedServices();
        // The last started service is the one the receiver just asked for.
        Intent service = started.get(started.size() - 1);
        // Robolectric does not run started services by itself, so the service is built with that
        // intent and given a start command here.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
        assertTrue(AppDriver.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private Uri raw(String name) {
        // Builds the android.resource URI from the raw resource's id, the same form the
        // notification's sound takes.
        return Uri.parse("android.resource://" + PKG + "/" + driver.app.getResources().getIdentifier(name, "raw", PKG));
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void bridge(Activity game, String json) {
        WebView web = game.findViewById(R.id.webView1);
        // The JSON is URI-encoded after the native-bridge scheme, as a page would send it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native-bridge://" + Uri.encode(json));
    }

    @Test
    public void firstStartRegistersTheDeviceAndTheSignInItsUserId() throws Exception {
        Activity game = driver.startToGame();
        GpNotiApi api = GpNotiApi.getInstance();
        // Waits until the registration id for 40 appears as a client key on the push server.
        assertTrue(AppDriver.await(() -> PushStub.clients().containsKey(api.getRegistrationId(40))));
        String regId = api.getRegistrationId(40);
        assertTrue(AppDriver.await(() -> !PushStub.deviceTags().isEmpty()));
        // No registration id is kept for 41, so it reads as an empty string.
        assertEquals("", api.getRegistrationId(41));

        AppDriver.signIn(game, "mogu");
        // Signing in sets userId 100001 on the existing client entry.
        assertTrue(AppDriver.await(() -> "100001".equals(PushStub.clients().get(regId).get("userId"))));
        // The count stays 1: sign-in updated the existing registration rather than registering
        // again.
        assertEquals(1, PushStub.registrations());
    }

    @Test
    public void incomingPushShowsTheNotificationWhoseTapOpensItsUrlInTheGame() throws Exception {
        // Not the first boot, so the splash does not wait for the conversion browser.
        PreferenceUtil.setIsFirstBoot(false, driver.app);
        Activity game = driver.startToGame();
        // A name holding $ checks that the name is put into the message as it is.
        AppDriver.signIn(game, "mo$gu");
        String url = StubServer.BASE_URL + "/event/index";
        Notification n = push("message", "Hello", "replaceMessage", "ame_nick_name, lunch is ready",
                "aps", "{\"sound\":\"se_1button.wav\"}", "growthpush", "{\"notificationId\":\"77\"}", "url", url);
        assertEquals(driver.app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The ame_nick_name placeholder in replaceMessage is replaced by the signed-in user's
        // name, and that text is shown instead of message.
        assertEquals("mo$gu, lunch is ready", text(n));
        // The aps sound se_1button.wav maps to the raw resource se_1button.
        assertEquals(raw("se_1button"), n.sound);

        // the tap, while the game runs: the splash brings the running game screen (singleTask) up with the URL
        Activity splash = tap(n);
        // The tap reports an event named after the growthpush notificationId 77 for user 100001.
        assertTrue(AppDriver.await(() -> PushStub.events().stream().anyMatch(e -> "100001".equals(e.get("userId"))
                && "Launch via push notification 77".equals(e.get("name")))));
        driver.followSplash(splash);
        assertEquals(MainActivity.class.getName(), driver.started.getComponent().getClassName());
        // Delivers the splash's intent to the running game screen's controller as a new intent, as
        // a singleTask activity would receive it.
        driver.controllers.stream().filter(c -> c.get() == game).findFirst().get().newIntent(driver.started);
        WebView web = game.findViewById(R.id.webView1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the tap after the app closed: the game screen starts on the URL
        driver.destroyAll();
        // With every activity gone, the tap's URL must become the new game screen's first load.
        splash = tap(push("message", "Again", "url", url + "?again"));
        driver.followSplash(splash);
        web = driver.open(driver.started).findViewById(R.id.webView1);
        assertEquals(url + "?again", shadowOf(web).getLastLoadedUrl());
    }

    /** Taps the notification: its activity reports the open and starts the launcher, which is returned. */
    private Activity tap(Notification n) throws Exception {
        // Sending the content intent and running the looper starts the tap's activity, which must
        // finish itself at once.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Activity open = driver.open(shadowOf(driver.app).getNextStartedActivity());
        assertTrue(open.isFinishing());
        return driver.openNext(open);
    }

    @Test
    public void pushSoundIsTheDefaultWhenNoneIsNamedAndNoneWhileTheSwitchIsOff() throws Exception {
        // A sound name with no matching resource leaves sound null and falls back to the default
        // sound bit.
        Notification n = push("message", "Hello", "aps", "{\"sound\":\"nothing.wav\"}");
        assertNull(n.sound);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);

        // With the switch off, even a known sound is dropped and the default bit is clear.
        SoundEnableUtil.setSoundEnable(driver.app, false, SoundEnableUtil.KEY_NOTI_SE);
        n = push("message", "Hello", "aps", "{\"sound\":\"se_1button.wav\"}");
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void localNotificationIsPostedAtItsTimeAndACancelledOneIsNot() throws Exception {
        Activity game = driver.startToGame();
        AlarmManager alarms = driver.app.getSystemService(AlarmManager.class);
        // One minute ahead, so the alarm is scheduled instead of posted at once.
        long at = System.currentTimeMillis() + 60_000;
        bridge(game, "{\"method\":\"setLocalNotification\",\"params\":{\"messageId\":7,\"message\":\"Stamina is full\","
                + "\"notificationTime\":" + at + ",\"soundId\":\"se_1button\",\"callbackId\":1}}");
        // Message 8 is scheduled and then cancelled by the next call, so only message 7's alarm
        // remains.
        bridge(game, "{\"method\":\"setLocalNotification\",\"params\":{\"messageId\":8,\"message\":\"no\","
                + "\"notificationTime\":" + at + ",\"soundId\":\"\",\"callbackId\":2}}");
        bridge(game, "{\"method\":\"cancelLocalNotification\",\"params\":{\"messageId\":8,\"callbackId\":3}}");

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(at, scheduled.get(0).getTriggerAtMs());
        // Firing the alarm and running the looper posts the local notification.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Stamina is full", text(posted.get(0)));
        assertEquals(raw("se_1button"), posted.get(0).sound);
    }

    @Test
    public void resultPointTagAndEventReachThePushServer() throws Exception {
        Activity game = driver.startToGame();
        AppDriver.signIn(game, "mogu");
        // A tag and an event each go through sendResultPoint with their own callback id.
        bridge(game, "{\"method\":\"sendResultPoint\",\"params\":{\"tag\":{\"level\":\"12\"},\"callbackId\":1}}");
        bridge(game, "{\"method\":\"sendResultPoint\",\"params\":{\"event\":\"gachaDone\",\"callbackId\":2}}");
        assertTrue(AppDriver.await(() -> PushStub.tags().size() == 1 && PushStub.events().size() == 1));
        // The level tag reaches the server with the game code mogg and the signed-in user 100001
        // added.
        assertEquals(Map.of("gameCode", "mogg", "userId", "100001", "name", "level", "value", "12"), PushStub.tags().get(0));
        assertEquals("gachaDone", PushStub.events().get(0).get("name"));
    }
}
