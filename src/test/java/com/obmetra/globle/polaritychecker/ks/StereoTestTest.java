/*
 * Tests the stereo screen's three clip buttons, each backed by its own MediaPlayer, and its tick
 * sound pool. The player fields are read and replaced directly, so a test can remove a player and
 * watch the next tap rebuild the whole set. setUp gives every clip a 1000 ms duration so that the
 * players can prepare on the host.
 */
package com.obmetra.globle.polaritychecker.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StereoTestTest {

    private ActivityController<StereoTestActivity> controller;
    private StereoTestActivity screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(StereoTestActivity.class).setup();
        screen = controller.get();
    }

    private int imageOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A clip counts as playing when the player is running and its source is the android.resource
     * URI of that raw resource id.
     */
    private void assertPlays(MediaPlayer player, int clip) {
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(screen, Uri.parse("android.resource://" + screen.getPackageName() + "/" + clip)),
                shadowOf(player).getDataSource());
    }

    @Test
    public void eachButtonPlaysItsClipOnItsChannelsAndLightsUp() throws InterruptedException {
        // Playing the pool's loaded id lets wasResourcePlayed confirm that the tick is what it
        // holds.
        screen.soundPool.play(screen.soundPoolId, 1, 1, 1, 0, 1);
        assertTrue("tick is loaded", shadowOf(screen.soundPool).wasResourcePlayed(R.raw.tick));

        screen.findViewById(R.id.rltv_left).performClick();
        screen.findViewById(R.id.rltv_right).performClick();
        screen.findViewById(R.id.rltv_both).performClick();
        assertPlays(screen.leftMediaPlayer, R.raw.left);
        assertPlays(screen.rightMediaPlayer, R.raw.right);
        assertPlays(screen.bothMediaPlayer, R.raw.both);
        // The left clip is heard only on the left channel and the right clip only on the right.
        assertEquals(1f, shadowOf(screen.leftMediaPlayer).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(screen.leftMediaPlayer).getRightVolume(), 0f);
        assertEquals(0f, shadowOf(screen.rightMediaPlayer).getLeftVolume(), 0f);
        assertEquals(1f, shadowOf(screen.rightMediaPlayer).getRightVolume(), 0f);
        // While a clip plays, its button's icon switches to the blue version.
        assertEquals(R.drawable.fic_left_blueh, imageOf(R.id.img_left));
        assertEquals(R.drawable.fic_right_blueh, imageOf(R.id.img_right));
        assertEquals(R.drawable.fic_both_blueh, imageOf(R.id.img_both));

        // After one second of real time and a looper drain, all icons must be white again.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.fic_left_white, imageOf(R.id.img_left));
        assertEquals(R.drawable.fic_right_white, imageOf(R.id.img_right));
        assertEquals(R.drawable.fic_both_white, imageOf(R.id.img_both));
    }

    @Test
    public void tapWithAPlayerMissingRebuildsThePlayersAndPlaysNothingAndLeavingReleasesThem() {
        MediaPlayer oldRight = screen.rightMediaPlayer;
        // With one player gone, a tap must release the old players, build new ones and start
        // nothing, leaving the icon white.
        screen.leftMediaPlayer = null;

        screen.findViewById(R.id.rltv_left).performClick();

        assertFalse(screen.leftMediaPlayer.isPlaying());
        assertNotSame(oldRight, screen.rightMediaPlayer);
        // The old right player is released rather than reused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(oldRight).getState());
        assertEquals(R.drawable.fic_left_white, imageOf(R.id.img_left));

        // Leaving the screen releases all three current players.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.leftMediaPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.rightMediaPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.bothMediaPlayer).getState());
    }
}
