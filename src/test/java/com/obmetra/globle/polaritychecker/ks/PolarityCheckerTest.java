/*
 * Tests the polarity screen against a fake microphone. setUp grants the record permission and
 * makes every AudioRecord read return the shared heard samples followed by zeros, at about 10 ms
 * per read. The recorder runs on its own thread and posts what-coded messages to a handler on the
 * main looper. waitFor therefore alternates real sleeps with looper drains until the expected text
 * or icon appears. The recorder's running and recording state is static on recorderThread, so
 * stopRecorder must end it after each test; other test classes call it too.
 */
package com.obmetra.globle.polaritychecker.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PolarityCheckerTest {

    /** What the host's mic hears: each read gets these samples, then silence, at about the mic's pace. */
    static volatile short[] heard = new short[0];

    @Before
    public void setUp() {
        // Granted so the recorder may open the mic; the screen still requests it, as the first
        // test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        heard = new short[0];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Reads the volatile field once, so a single read uses one array even if the test
                // swaps heard in the middle of it.
                short[] samples = heard;
                for (int i = 0; i < size; i++) {
                    buf[offset + i] = i < samples.length ? samples[i] : 0;
                }
                try {
                    // Paces the reads close to a real mic, so the recorder does not spin.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports every requested sample as read.
                return size;
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        stopRecorder();
    }

    /** Ends the recorder thread that a resume started and waits until it has let go of the mic. */
    static void stopRecorder() throws InterruptedException {
        // Waits up to 200 sleeps of 10 ms for a running thread to report that it is recording, so
        // the stop below comes after it has started.
        for (int i = 0; i < 200 && recorderThread.recordThreadRunning && !recorderThread.recording; i++) {
            Thread.sleep(10);
        }
        recorderThread.recording = false;
        // Then waits up to another 2 s for the thread to finish; without a running thread, both
        // loops end at once.
        for (int i = 0; i < 200 && recorderThread.recordThreadRunning; i++) {
            Thread.sleep(10);
        }
    }

    private static short[] samples(int... values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = (short) values[i];
        }
        return s;
    }

    /** Lets real time pass for the recorder and the main looper run what it sent, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 300 times, about 3 s of real time, then fails if the condition still does
        // not hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int imageOf(ImageView view) {
        // Returns 0 when the view has no drawable, which the tests use to mean that no polarity
        // icon is shown.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int backgroundOf(ImageView view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void micLevelIsShownAndMeteredUntilTheScreenIsLeft() throws Exception {
        heard = samples(100, 3277, -3000);
        ActivityController<PolarityCheckerActivityfinal> controller =
                Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup();
        PolarityCheckerActivityfinal screen = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        TextView level = screen.findViewById(R.id.tvLevel);

        // 3277 is a tenth of the 32768 full scale, and 20·log10(0.1) is -20. So the level follows
        // the largest magnitude here, not 100 or -3000.
        waitFor(() -> "Sound level: -20.0 dBFS".equals(level.getText().toString()));
        assertTrue(recorderThread.recordThreadRunning);
        int width = screen.findViewById(R.id.sbThreshold).getWidth();
        assertTrue(width > 0);
        // The meter background is expected at 40/99 of the slider's width for this level.
        assertEquals((int) (40 * (width / 99.0)), screen.findViewById(R.id.ivVUbg).getLayoutParams().width);

        // A full-scale -32768 sample reads as CLIP in red, with the meter background shrunk to
        // zero width.
        heard = samples(100, -32768, 100);
        waitFor(() -> "Sound level: CLIP dBFS".equals(level.getText().toString()));
        assertEquals(Color.RED, level.getCurrentTextColor());
        assertEquals(0, screen.findViewById(R.id.ivVUbg).getLayoutParams().width);

        // Pausing the screen is expected to end the recorder thread.
        controller.pause();
        waitFor(() -> !recorderThread.recordThreadRunning);
    }

    @Test
    public void pulseAboveTheThresholdShowsItsPolarity() throws Exception {
        // A 20000 peak is above the default threshold of 6925, and its positive side comes first,
        // so the plus icon shows on the medium background.
        heard = samples(0, 20000, 5000, -20000);
        PolarityCheckerActivityfinal screen = Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup().get();
        ImageView polarity = screen.findViewById(R.id.ivNoPol);

        waitFor(() -> imageOf(polarity) == R.drawable.plus);
        assertEquals(R.drawable.fic_oval_medium, backgroundOf(polarity));

        // With only silence the icon clears and the background drops to low.
        heard = samples();
        waitFor(() -> imageOf(polarity) == 0);
        assertEquals(R.drawable.fic_oval_low, backgroundOf(polarity));
    }

    /** The rules under the meter: the icon's hold, which side of a pulse wins, and the level's magnitude. */
    @Test
    public void polarityAndLevelRules() throws Exception {
        PolarityCheckerActivityfinal screen = Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup().get();
        // Stopped so that only the messages sent by hand below reach the handler.
        stopRecorder();
        ImageView polarity = screen.findViewById(R.id.ivNoPol);
        TextView level = screen.findViewById(R.id.tvLevel);

        // A what-1 message carries a pulse peak. The first, negative, one sets minus; the positive
        // one and the what-0 message that follow within the hold leave it in place.
        screen.myHandler.sendMessage(Message.obtain(null, 1, -20000, 0));
        screen.myHandler.sendMessage(Message.obtain(null, 1, 20000, 0));
        screen.myHandler.sendMessage(Message.obtain(null, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("held for 1500 ms", R.drawable.minus, imageOf(polarity));
        assertEquals(R.drawable.fic_oval_high, backgroundOf(polarity));
        // 1600 ms passes the 1500 ms hold, so the next what-2 level message clears the icon and,
        // at -32768, shows CLIP.
        Thread.sleep(1600);
        screen.myHandler.sendMessage(Message.obtain(null, 2, -32768, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, imageOf(polarity));
        assertEquals("Sound level: CLIP dBFS", level.getText().toString());

        // The recorder reports 20000 even though a larger -25000 follows, because the positive
        // side arrives first.
        assertEquals("positive side first", 20000, firstReport(samples(0, 15000, 20000, -25000), 1));
        // Here the negative side arrives first, so -25000 is reported ahead of the larger 30000.
        assertEquals("negative side first", -25000, firstReport(samples(0, -25000, 20000, 30000, 0), 1));
        // A what-2 level report keeps the sign of the largest magnitude: -20000 beats 100 and 200.
        assertEquals("a negative peak stays the largest", -20000, firstReport(samples(-20000, 100, 200), 2));
        // -32768, whose magnitude has no positive short, must come back unchanged.
        assertEquals(-32768, firstReport(samples(-32768, 100), 2));
    }

    /** Runs a recorder on the given samples and returns the first value that it reports under what. */
    private static int firstReport(short[] samples, int what) throws InterruptedException {
        // Set before the thread starts, so its first read already contains the samples.
        heard = samples;
        List<Message> reports = new ArrayList<>();
        // A handler of its own on the main looper, tied to no screen, keeps only the messages with
        // the requested what.
        new recorderThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == what) {
                    // Copied because a message is recycled once its handler returns.
                    reports.add(Message.obtain(msg));
                }
            }
        }).start();
        waitFor(() -> !reports.isEmpty());
        stopRecorder();
        return reports.get(0).arg1;
    }

    @Test
    public void thresholdSliderSetsShowsAndKeepsTheThreshold() {
        PolarityCheckerActivityfinal screen = Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup().get();
        SeekBar slider = screen.findViewById(R.id.sbThreshold);
        TextView threshold = screen.findViewById(R.id.tvThreshold);
        // The default progress of 69 shows -13.5 dBFS and 20 shows -38.0, which fits half a dB per
        // step: the two are 49 steps and 24.5 dB apart.
        assertEquals(69, slider.getProgress());
        assertEquals("Threshold: -13.5 dBFS", threshold.getText().toString());
        // 6925 and 412 fit 32768·10^(dBFS/20) after rounding, for -13.5 and -38.0 dBFS.
        assertEquals(6925, recorderThread.threshold);

        slider.setProgress(20);
        assertEquals("Threshold: -38.0 dBFS", threshold.getText().toString());
        assertEquals(412, recorderThread.threshold);
        // The below-threshold bar is expected at 20/96 of the slider's width.
        assertEquals((int) (slider.getWidth() / 96.0 * 20), screen.findViewById(R.id.ivVUbelow).getLayoutParams().width);
        // Saved under "threshold" in the default preferences, which a new screen reads back.
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(screen).getInt("threshold", 69));

        PolarityCheckerActivityfinal next = Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup().get();
        assertEquals(20, ((SeekBar) next.findViewById(R.id.sbThreshold)).getProgress());
        assertEquals("Threshold: -38.0 dBFS", ((TextView) next.findViewById(R.id.tvThreshold)).getText().toString());
    }

    @Test
    public void pulseButtonsPlayAndSwitchTheLoopingPulse() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Turns each asset file descriptor into an "asset@offset" key, so asset() can build the
        // same data source for comparison.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<PolarityCheckerActivityfinal> controller =
                Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup();
        PolarityCheckerActivityfinal screen = controller.get();

        screen.findViewById(R.id.btn500).performClick();
        // Tapping 500 before any other pulse button creates no player at all.
        assertTrue("nothing plays yet", players.isEmpty());
        screen.findViewById(R.id.btn80).performClick();
        // Tapping 80 creates the one player, which loops the 80 Hz pulse.
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(asset(screen, "pulse80Hz.mp3"), shadowOf(player).getDataSource());

        // Tapping 4k keeps the same player playing and switches its source.
        screen.findViewById(R.id.btn4k).performClick();
        assertTrue(player.isPlaying());
        assertEquals(asset(screen, "pulse4kHz.mp3"), shadowOf(player).getDataSource());

        // Pausing the screen releases the player.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private static DataSource asset(PolarityCheckerActivityfinal screen, String name) throws Exception {
        return DataSource.toDataSource("asset@" + screen.getAssets().openFd(name).getStartOffset());
    }

    @Test
    public void pulseFolderIsRefilledWithTheAssets() throws Exception {
        // A stale file in the external PolarityChecker folder must be gone once the screen is
        // created.
        File folder = new File(Environment.getExternalStorageDirectory(), "PolarityChecker");
        folder.mkdirs();
        File stale = new File(folder, "stale.mp3");
        Files.write(stale.toPath(), new byte[]{1});

        PolarityCheckerActivityfinal screen = Robolectric.buildActivity(PolarityCheckerActivityfinal.class).setup().get();

        assertFalse(stale.exists());
        // Both pulse assets must be copied into the folder byte for byte.
        for (String name : new String[]{"pulse1k2Hz.mp3", "INVERTED_pulse1k2Hz.mp3"}) {
            try (InputStream in = screen.getAssets().open(name)) {
                assertArrayEquals(name, in.readAllBytes(), Files.readAllBytes(new File(folder, name).toPath()));
            }
        }
    }
}
