/*
 * Drives the game screen under Robolectric and checks which raw sounds play when pages open, when
 * native-bridge calls arrive and when the sidebar's sound switches are clicked. Each MediaPlayer
 * the app creates is recorded in order by ShadowMediaPlayer's create listener. player() looks for
 * one by matching its data source against the raw resource's android.resource URI, so sounds()
 * tells whether that sound is playing now. setUp must run first: it clears the BgmController
 * singleton, turns all three sound settings on and opens the game screen. bridge() and click()
 * idle the main looper so that posted work has run before the asserts.
 */
package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.melvoza.game.android.ahg.activity.MainActivity;
import jp.melvoza.game.android.ahg.activity.SideBarCellView;
import jp.melvoza.game.android.ahg.activity.SideBarView;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.widget.BgmController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** BGM and sound effects on the game screen: page BGM (shipped bgm.json), the bridge's sound calls, the sidebar's switches. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * The rule gives the app, the activity controllers and startToGame used throughout.
     */
    @Rule
    public final AppDriver driver = new AppDriver();
    /** every MediaPlayer made, in order; each raw sound lasts 1 s */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity game;
    private WebView web;
    private WebViewClient client;
    private SideBarCellView switches;

    @Before
    public void setUp() throws Exception {
        // A static field can keep a controller from an earlier test, so it is cleared and each
        // test starts without one.
        ReflectionHelpers.setStaticField(BgmController.class, "instance", null);
        // Every data source gets a 1000 ms duration and no preparation delay, so each player the
        // app prepares is ready at once with a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // All three settings are switched on because they are stored with the app, and one left
        // off by an earlier test would silence sounds here.
        for (String key : new String[] {SoundEnableUtil.KEY_BGM, SoundEnableUtil.KEY_SE, SoundEnableUtil.KEY_NOTI_SE}) {
            SoundEnableUtil.setSoundEnable(driver.app, true, key);
        }
        game = driver.startToGame();
        web = game.findViewById(R.id.webView1);
        // This is the client the app set on the WebView. The tests call it directly because the
        // shadow WebView only records loaded URLs and raises no page events.
        client = shadowOf(web).getWebViewClient();
        // This cell holds the BGM, sound-effect and notification-sound switches that click()
        // presses.
        switches = ((SideBarView) ((MainActivity) game).getSideBar()).getSwitchCell();
    }

    /** The page opens: the WebView goes to it and the app's client hears it start. */
    private void page(String path) {
        web.loadUrl(StubServer.BASE_URL + path);
        // The app picks a page's BGM when the client hears the page start, so loadUrl alone would
        // play nothing.
        client.onPageStarted(web, StubServer.BASE_URL + path, null);
    }

    private void bridge(String call) {
        // The client must claim the native-bridge URL by returning true. The call's JSON uses
        // single quotes throughout.
        assertTrue(client.shouldOverrideUrlLoading(web, "native-bridge://" + call));
        ShadowLooper.idleMainLooper();
    }

    /** The last player made for the raw sound, or null. */
    private MediaPlayer player(String raw) {
        // The raw name is turned into its id and then into the android.resource URI that a player
        // made for it would carry.
        int id = driver.app.getResources().getIdentifier(raw, "raw", driver.app.getPackageName());
        DataSource source = DataSource.toDataSource(driver.app, Uri.parse("android.resource://" + driver.app.getPackageName() + "/" + id));
        // The search runs from the end, so the newest player made for that sound is the one
        // returned.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (shadowOf(players.get(i)).getDataSource().equals(source)) {
                return players.get(i);
            }
        }
        return null;
    }

    private boolean sounds(String raw) {
        // A sound that never had a player counts as silent.
        return player(raw) != null && player(raw).isPlaying();
    }

    private void click(int switchId) {
        switches.findViewById(switchId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page sets a local notification with a sound; its time comes: the sound it was posted with. */
    private Uri notifiedSound() {
        // The notification is set 60 s ahead, and the scheduled alarm is then fired directly
        // instead of waiting.
        bridge("{'method':'setLocalNotification','params':{'messageId':1,'message':'hi','notificationTime':"
                + (System.currentTimeMillis() + 60_000) + ",'soundId':'se_1button'}}");
        AlarmManager alarms = driver.app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        // Notification.sound is null when the notification was posted without a sound.
        return shadowOf(driver.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).sound;
    }

    @Test
    public void pagesPlayTheirBgmAndItPausesWithTheScreen() {
        page("/top");
        assertTrue(sounds("bgm_maintheme_intro"));
        assertEquals(0.5f, shadowOf(player("bgm_maintheme_intro")).getLeftVolume(), 0.001f); // bgm.json volume
        page("/my/index"); // same BGM: it plays on
        // Going to a page with the same BGM must make no second player.
        assertEquals(1, players.size());
        page("/kitchen/index");
        assertTrue(sounds("bgm_kitchen_loop"));
        assertFalse(sounds("bgm_maintheme_intro"));
        page("/itemBox/index"); // no BGM of its own: bgm.json's default
        assertTrue(sounds("bgm_maintheme_intro"));

        // the sidebar's volume bar
        SeekBar bar = AppDriver.volumeBar(game);
        // A progress of 30 gives a volume of 0.3, and both the playing player and BgmVolumeManager
        // must show it.
        bar.setProgress(30);
        assertEquals(0.3f, shadowOf(player("bgm_maintheme_intro")).getLeftVolume(), 0.001f);
        assertEquals(0.3f, BgmVolumeManager.getInstance().getVolume(), 0.001f);

        // another app comes in front; unlocking the phone meanwhile leaves the game silent
        ActivityController<?> screen = driver.controllers.get(driver.controllers.size() - 1);
        screen.pause().stop();
        assertFalse(sounds("bgm_maintheme_intro"));
        // An unlock broadcast while the screen is stopped must not start the BGM again.
        driver.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertFalse(sounds("bgm_maintheme_intro"));
        screen.restart().start().resume();
        assertTrue(sounds("bgm_maintheme_intro"));

        // the screen comes back under the lock: BGM waits for the unlock
        KeyguardManager lock = driver.app.getSystemService(KeyguardManager.class);
        screen.pause().stop();
        // Restricted input mode stands for the lock screen being shown, so resuming alone must
        // leave the BGM off until the unlock broadcast.
        shadowOf(lock).setinRestrictedInputMode(true);
        screen.restart().start().resume();
        assertFalse(sounds("bgm_maintheme_intro"));
        shadowOf(lock).setinRestrictedInputMode(false);
        driver.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertTrue(sounds("bgm_maintheme_intro"));
    }

    @Test
    public void bridgeCallsPlayFadeAndStopBgmAndSoundEffects() {
        page("/top");
        bridge("{'method':'playBackgroundMusic','params':{'bgmId':'bgm_kitchen_loop','volume':'0.8'}}");
        assertTrue(sounds("bgm_kitchen_loop"));
        assertEquals(0.8f, shadowOf(player("bgm_kitchen_loop")).getLeftVolume(), 0.001f);

        // This fades to 0.2 over 0.5 s with saveVolume set. Right after the call no callback URL
        // has been loaded yet. After 600 ms the callback with id 4 has run, and both the player
        // and BgmVolumeManager hold 0.2.
        bridge("{'method':'fadeBackgroundMusic','params':{'toVolume':'0.2','fadeTime':'0.5','saveVolume':true,'callbackId':4}}");
        assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("javascript:nativeBridge.executeCallback(null,4)", shadowOf(web).getLastLoadedUrl());
        assertEquals(0.2f, shadowOf(player("bgm_kitchen_loop")).getLeftVolume(), 0.001f);
        assertEquals(0.2f, BgmVolumeManager.getInstance().getVolume(), 0.001f);

        bridge("{'method':'stopBackgroundMusic'}");
        assertFalse(sounds("bgm_kitchen_loop"));
        // Asking for a loop BGM starts its intro player first, here bgm_gacha_intro.
        bridge("{'method':'playBackgroundMusic','params':{'bgmId':'bgm_gacha_loop'}}");
        assertTrue(sounds("bgm_gacha_intro"));
        bridge("{'method':'stopBGM'}");
        assertFalse(sounds("bgm_gacha_intro"));
        for (String bgm : new String[] {"tetujin", "moggone"}) { // no page of their own: asked for by name
            bridge("{'method':'playBackgroundMusic','params':{'bgmId':'bgm_" + bgm + "_loop'}}");
            assertTrue(bgm, sounds("bgm_" + bgm + "_intro"));
        }

        bridge("{'method':'playSoundEffect','params':{'seId':'se_1button','toVolume':'0.5'}}");
        assertTrue(sounds("se_1button"));
        assertEquals(0.5f, shadowOf(player("se_1button")).getLeftVolume(), 0.001f);
        bridge("{'method':'stopSE'}");
        assertFalse(sounds("se_1button"));

        bridge("{'method':'playBackgroundMusic','params':{'bgmId':'bgm_kitchen_loop'}}");
        bridge("{'method':'playSoundEffect','params':{'seId':'se_11coin_1'}}");
        // stopAllSound must stop the BGM and the sound effect alike.
        bridge("{'method':'stopAllSound'}");
        assertFalse(sounds("bgm_kitchen_loop"));
        assertFalse(sounds("se_11coin_1"));

        // the page switches the unit's sound off: BGM off, as the sidebar shows
        page("/top");
        // Callback 9 must answer success, the BGM setting must be stored off, and the sidebar's
        // BGM switch must be shown unselected.
        bridge("{'method':'switchUnitSoundState','params':{'state':false,'callbackId':9}}");
        assertEquals("javascript:nativeBridge.executeCallback({status:'success'},9)", shadowOf(web).getLastLoadedUrl());
        assertFalse(sounds("bgm_maintheme_intro"));
        assertFalse(SoundEnableUtil.getSoundEnable(driver.app, SoundEnableUtil.KEY_BGM));
        assertFalse(switches.findViewById(R.id.sidebarBgmSwitch).isSelected());
    }

    @Test
    public void soundsSwitchedOffOnTheSidebarPlayNothing() {
        page("/top");
        click(R.id.sidebarBgmSwitch);
        assertFalse(SoundEnableUtil.getSoundEnable(driver.app, SoundEnableUtil.KEY_BGM));
        assertFalse(sounds("bgm_maintheme_intro"));
        // From here on, any new player would mean a sound started while its switch is off.
        int made = players.size();
        page("/kitchen/index");
        bridge("{'method':'playBackgroundMusic','params':{'bgmId':'bgm_gacha_loop'}}");
        bridge("{'method':'fadeBackgroundMusic','params':{'toVolume':'0','fadeTime':'2','callbackId':3}}");
        // With BGM off the fade does not wait its 2 s, and callback 3 is answered on the spot.
        assertEquals("javascript:nativeBridge.executeCallback(null,3)", shadowOf(web).getLastLoadedUrl()); // at once
        assertEquals(made, players.size());
        page("/kitchen/index");
        // Turning BGM back on plays the current page's BGM, not the gacha BGM asked for while it
        // was off.
        click(R.id.sidebarBgmSwitch); // on again: the page's BGM
        assertTrue(sounds("bgm_kitchen_loop"));

        click(R.id.sidebarSeSwitch);
        assertFalse(SoundEnableUtil.getSoundEnable(driver.app, SoundEnableUtil.KEY_SE));
        made = players.size();
        // With sound effects off, the bridge call must create no player.
        bridge("{'method':'playSoundEffect','params':{'seId':'se_1button'}}");
        assertEquals(made, players.size());

        // the notification-sound switch: a local notification comes with its sound, then without
        assertTrue(notifiedSound() != null);
        click(R.id.sidebarNotificationSeSwitch);
        assertFalse(SoundEnableUtil.getSoundEnable(driver.app, SoundEnableUtil.KEY_NOTI_SE));
        assertNull(notifiedSound());
    }
}
