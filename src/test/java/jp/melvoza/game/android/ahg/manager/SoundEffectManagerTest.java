package jp.melvoza.game.android.ahg.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectManagerTest {

    @Test
    public void playsTheRawSoundOfTheNameOnlyWhileSeIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundEffectManager se = new SoundEffectManager(app);

        SoundEnableUtil.setSoundEnable(app, false, SoundEnableUtil.KEY_SE);
        se.playSe("se_1button", 0.5f);
        assertEquals(0, players.size());

        SoundEnableUtil.setSoundEnable(app, true, SoundEnableUtil.KEY_SE);
        se.playSe("se_1button", 0.5f);
        int id = app.getResources().getIdentifier("se_1button", "raw", app.getPackageName());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
                shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
    }
}
