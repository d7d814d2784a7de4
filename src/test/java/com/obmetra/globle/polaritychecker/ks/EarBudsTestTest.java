/*
 * Tests the latency screen. Start moves the bar, ball and rotating bar and plays a tick; pause
 * turns the bar's position into a signed millisecond offset; reset or leaving brings the views
 * back to rest. Choreographer frames are paused, so animations move only through advance(), which
 * steps the main looper's clock in 5 ms pieces. The centre bar's highlight is also awaited with
 * real sleeps. Each test builds its own screen, and tearDown destroys it unless the test already
 * did. The last three tests fix screen sizes to check padding and the full-screen choice.
 */
package com.obmetra.globle.polaritychecker.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EarBudsTestTest {

    /**
     * The centre bar's colour while it is highlighted; colorOf reads a bar's colour from its
     * ColorDrawable background for comparison.
     */
    private static final int HIGHLIGHT = Color.parseColor("#03DAC5");

    private ActivityController<EarBudsTestActivity> controller;
    private EarBudsTestActivity screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(EarBudsTestActivity.class).setup();
        screen = controller.get();
        // frames come only as the test moves the clock on, not whenever the looper idles
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // resetAndLeavingBringEverythingToRest destroys the screen itself, so a second destroy
        // through the controller is skipped.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    /** Moves the host's clock on in small steps, so that the animations get their frames. */
    private static void advance(long ms) {
        // advance(250), for example, makes 50 steps of 5 ms, each idling the main looper for that
        // span.
        for (long t = 0; t < ms; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    private int imageOfStart() {
        // Returns the drawable resource that the start button's image was made from: pause while
        // running, play while stopped.
        return shadowOf(((ImageView) screen.findViewById(R.id.latency_test_start_image)).getDrawable()).getCreatedFromResId();
    }

    private static int colorOf(View bar) {
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    /**
     * Starts the test, lets ms of clock pass, taps again to pause, and returns the offset text
     * that the pause wrote.
     */
    private String pauseAfter(long ms) {
        tap(R.id.latency_test_start);
        advance(ms);
        tap(R.id.latency_test_start);
        return screen.msText.getText().toString();
    }

    @Test
    public void startMovesTicksAndHighlights() throws InterruptedException {
        tap(R.id.latency_test_start);
        assertEquals(R.drawable.pause, imageOfStart());
        // No tick is played at the moment of starting; the test finds one only after the highlight
        // has passed.
        assertFalse(shadowOf(screen.soundPool).wasResourcePlayed(R.raw.tick));

        advance(250);
        assertTrue(screen.bar.getTranslationX() > 0);
        assertTrue(screen.findViewById(R.id.anim_ball).getTranslationY() > 0);
        assertTrue(screen.findViewById(R.id.anim_rotate_bar).getRotation() > 0);

        boolean highlighted = false;
        boolean whiteAgain = false;
        // Runs up to 150 rounds of a 10 ms real sleep plus a looper drain, about 1.5 s. It waits
        // for the bar to reach the highlight colour and then turn white again.
        for (int i = 0; i < 150 && !whiteAgain; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            int color = colorOf(screen.centerBar);
            highlighted |= color == HIGHLIGHT;
            whiteAgain = highlighted && color == Color.WHITE;
        }
        assertTrue(whiteAgain);
        // Once the centre bar is white again, the bottom bar must show the same colour.
        assertEquals(colorOf(screen.centerBar), colorOf(screen.bottomHorizontalBar));
        assertTrue(shadowOf(screen.soundPool).wasResourcePlayed(R.raw.tick));
    }

    @Test
    public void pauseShowsTheOffsetAndAFurtherTapStartsAgain() {
        String offset = pauseAfter(750);
        // After 750 ms of clock, the offset must be a plus sign, digits and "ms", with a value
        // between 150 and 300.
        assertTrue(offset, offset.matches("\\+\\d+ms"));
        long ms = Long.parseLong(offset.replaceAll("[^0-9]", ""));
        assertTrue(offset, ms > 150 && ms < 300);
        assertEquals(R.drawable.play, imageOfStart());
        // While paused, the bar must hold its position as the clock runs on.
        float pausedAt = screen.bar.getTranslationX();
        advance(100);
        assertEquals(pausedAt, screen.bar.getTranslationX(), 0f);

        tap(R.id.latency_test_start);
        assertEquals(R.drawable.pause, imageOfStart());
        advance(100);
        // A further tap resumes the motion from the paused position.
        assertTrue(screen.bar.getTranslationX() != pausedAt);
    }

    /** The offset's sign, and its clamp when the bar's travel is no real width. */
    @Test
    public void offsetSignAndClampRules() {
        // Pausing after only 250 ms gives a negative offset.
        assertTrue(pauseAfter(250).matches("-\\d+ms"));

        tap(R.id.latency_test_start);
        advance(250);
        // A layout width equal to the bar width gives zero travel, which must show "+500ms".
        screen.barLayoutWidth = screen.barWidth;
        tap(R.id.latency_test_start);
        assertEquals("+500ms", screen.msText.getText().toString());

        tap(R.id.latency_test_start);
        advance(250);
        // A travel of minus one pixel must show "-500ms".
        screen.barLayoutWidth = screen.barWidth - 1;
        tap(R.id.latency_test_start);
        assertEquals("-500ms", screen.msText.getText().toString());
    }

    @Test
    public void resetAndLeavingBringEverythingToRest() {
        pauseAfter(300);
        // Reset must at once disable both buttons, clear the text and whiten the centre bar.
        // Within 600 ms of clock, it re-enables the buttons with the bar and rotation back at
        // zero.
        tap(R.id.latency_test_reset);
        assertFalse(screen.latencyPlayButton.isEnabled());
        assertFalse(screen.resetButton.isEnabled());
        assertEquals("", screen.msText.getText().toString());
        assertEquals(Color.WHITE, colorOf(screen.centerBar));
        advance(600);
        assertTrue(screen.latencyPlayButton.isEnabled());
        assertTrue(screen.resetButton.isEnabled());
        assertEquals(0f, screen.bar.getTranslationX(), 0f);
        assertEquals(0f, screen.findViewById(R.id.anim_rotate_bar).getRotation(), 0f);

        tap(R.id.latency_test_start);
        advance(300);
        // Pausing the screen itself also stops the test: the icon returns to play and the bar
        // slides back to zero.
        controller.pause();
        assertEquals(R.drawable.play, imageOfStart());
        advance(600);
        assertEquals(0f, screen.bar.getTranslationX(), 0f);

        // Destroying the screen releases its sound pool, and starting again on the destroyed
        // screen makes a new one. resetAction then stops the restarted test.
        controller.stop().destroy();
        assertNull(screen.soundPool);
        screen.startLatencyTest();
        assertNotNull(screen.soundPool);
        screen.resetAction();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void largeScreenIsPaddedAndKeepsItsWindowDespiteAShortRatio() {
        View top = screen.findViewById(R.id.top_layout);
        // On this 800 by 1280 dp screen, the top layout gets 20 dp padding on the left, top and
        // right. Although 1280 / 800 is a ratio of only 1.6, the window must stay out of full
        // screen and the action bar must have no elevation.
        int padding = EarBudsTestActivity.convertDpToPixel(20, screen);
        assertEquals(padding, top.getPaddingLeft());
        assertEquals(padding, top.getPaddingTop());
        assertEquals(padding, top.getPaddingRight());
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0f, screen.getSupportActionBar().getElevation(), 0f);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void phoneWithAShortRatioGoesFullscreen() {
        // At 320 by 470 dp, the ratio is about 1.47, and the window is expected to go full screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneScreenKeepsItsPaddingAndWindow() {
        View top = screen.findViewById(R.id.top_layout);
        // At 360 by 640 dp, the ratio is about 1.78: the padding is 8 dp and the window stays out
        // of full screen.
        assertEquals(EarBudsTestActivity.convertDpToPixel(8, screen), top.getPaddingLeft());
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
