/*
 * Builds each screen that the package manager lists for the launcher intent and checks that it
 * inflates an ad area, then destroys it. Finally it compares the sorted simple names with the
 * expected three screens.
 */
package com.obmetra.globle.polaritychecker.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Starts every screen that the manifest puts in the launcher, as a phone's launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        // the phone's media service knows the clips; the host must be told
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * A launched polarity screen starts the recorder thread, which must end before the next test
     * runs.
     */
    @After
    public void stopRecorder() throws InterruptedException {
        PolarityCheckerTest.stopRecorder();
    }

    @Test
    public void launcherOpensTheThreeScreens() throws Exception {
        // Limited to this app's package, so the query returns only its own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> started = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The class comes from the manifest entry's name; asSubclass throws if that entry is
            // not an Activity.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
            assertNotNull(info.activityInfo.name, controller.get().findViewById(R.id.ad_layout));
            // Each screen is taken fully down before the next one is started.
            controller.pause().stop().destroy();
            started.add(screen.getSimpleName());
            System.out.println("started " + info.activityInfo.name);
        }
        // Sorted because the query's order is not part of the check. The list must hold exactly
        // these three names, so an extra or a missing entry fails.
        started.sort(null);
        assertEquals(List.of("EarBudsTestActivity", "PolarityCheckerActivityfinal", "StereoTestActivity"), started);
    }
}
