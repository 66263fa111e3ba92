/*
 * Drives BgmController with Robolectric's ShadowMediaPlayer, so that every sound lasts one second,
 * and records each MediaPlayer the controller creates. The tests advance the main looper clock to
 * let intros end and fades step, then check which raw resource the newest player is playing. setUp
 * clears the controller's singleton first, so each test gets a new controller.
 */
package jp.melvoza.game.android.ahg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** BgmController over the shipped bgm.json (id 0: intro + loop, id 1: loop only; no takeover; keepFile). */
@RunWith(RobolectricTestRunner.class)
public class BgmControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** every MediaPlayer made, in order; each raw sound lasts 1 s */
    private final List<MediaPlayer> players = new ArrayList<>();
    private BgmController bgm;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BgmController.class, "instance", null);
        // MediaInfo(1000, 0) gives every source a duration of 1000 ms, which is why one second of
        // looper time ends an intro.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundEnableUtil.setSoundEnable(app, true, SoundEnableUtil.KEY_BGM);
        bgm = BgmController.getInstance(app);
    }

    private boolean sounds(String raw) {
        // Looks only at the newest player. The result is true when that player is playing and its
        // data source is the android.resource URI of the named raw resource.
        MediaPlayer last = players.get(players.size() - 1);
        int id = app.getResources().getIdentifier(raw, "raw", app.getPackageName());
        return last.isPlaying() && shadowOf(last).getDataSource()
                .equals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)));
    }

    @Test
    public void playsTheIntroThenLoopsTheMainPartAndThePageWithoutBgmStopsIt() {
        bgm.start(0);
        assertTrue(sounds("bgm_maintheme_intro"));
        bgm.start(0); // the next page with the same BGM
        // Still one player: starting the id that is already playing keeps the intro going instead
        // of making a new player.
        assertEquals(1, players.size());

        // After the intro's 1000 ms, the controller makes a second player for the loop part.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(sounds("bgm_maintheme_loop"));
        // Three more seconds, three lengths of the loop, and still only two players, so the loop
        // repeats in the same player.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(sounds("bgm_maintheme_loop"));
        assertEquals(2, players.size());

        // -1 is a page without BGM. It stops the loop player and clears the current id.
        bgm.start(-1);
        assertFalse(players.get(1).isPlaying());
        assertEquals(-1, bgm.getCurrentBgmJsonId());
    }

    @Test
    public void resumesAfterTheScreenLeftButNotAfterThePageStoppedIt() {
        bgm.start(1);
        bgm.pause(); // onPause, onStop
        bgm.stop();
        assertFalse(players.get(0).isPlaying());
        // This stop came after pause, so resume plays bgm_kitchen_loop again.
        bgm.resume();
        assertTrue(sounds("bgm_kitchen_loop"));

        bgm.stop(); // stopBackgroundMusic
        // This stop has no pause before it, so resume plays nothing and the current id stays -1.
        bgm.resume();
        assertFalse(players.get(players.size() - 1).isPlaying());
        assertEquals(-1, bgm.getCurrentBgmJsonId());
    }

    @Test
    public void fadeReachesItsVolumeThenCallsBackAndLeavesTheUsersVolume() {
        BgmVolumeManager.getInstance().setVolume(0.8f);
        bgm.start(1);
        // A one-slot array lets the lambda count the callbacks.
        int[] calls = {0};
        bgm.fade(1000, 0.2f, o -> calls[0]++);

        // Halfway through the 1000 ms fade, the volume lies strictly between 0.8 and 0.2, and the
        // callback has not run yet.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        float midway = shadowOf(players.get(0)).getLeftVolume();
        assertTrue(midway < 0.8f && midway > 0.2f);
        assertEquals(0, calls[0]);
        // Another 600 ms passes the end of the fade. The volume is 0.2 within 0.001, the callback
        // ran exactly once, and BgmVolumeManager still holds the user's 0.8.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0.2f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
        assertEquals(1, calls[0]);
        assertEquals(0.8f, BgmVolumeManager.getInstance().getVolume(), 0.001f);
    }
}
