/*
 * Drives the three screens through Robolectric under mixes of the five FastSave flags. For each
 * mix it checks the ad area, the banner request and the consent dialog that the screen ends up
 * with. flags() rewrites all five flags before each case, so no value from an earlier case carries
 * over. The helpers read the screens' private ad fields by reflection. setUp resets the process
 * lifecycle owner before any screen is built, and tearDown ends the recorder thread that a resumed
 * polarity screen starts.
 */
package com.obmetra.globle.polaritychecker.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The ads and consent flow that all three screens run on resume and on back. */
@RunWith(RobolectricTestRunner.class)
public class AdsFlowTest {

    /**
     * The screens that share the ad flow; each test repeats its cases once for every screen.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(PolarityCheckerActivityfinal.class, StereoTestActivity.class, EarBudsTestActivity.class);
    /**
     * Every flag that the ad flow reads; flags() writes all of them on each call.
     */
    private static final String[] FLAGS = {"REMOVE_ADS", "EEA_USER", "ADS_CONSENT_SET",
            "GOOGLE_PLAY_STORE_USERS_ONLY", "SHOW_NON_PERSONALIZE_ADS"};

    @Before
    public void setUp() {
        // Screens that prepare media players need a clip duration from the host, so every clip is
        // given 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // ProcessLifecycleOwner is one per process, and the tests share one JVM: give it the
        // counts of a new process, where the screens' starts and stops are the only ones it sees
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        // Runs the library's initializer against this test's application, so the freshly reset
        // owner counts the screens built here.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        PolarityCheckerTest.stopRecorder();
    }

    /**
     * Saves true for each named flag and false for the rest, so flags() with no names turns all
     * five off.
     */
    private static void flags(String... on) {
        for (String flag : FLAGS) {
            FastSave.getInstance().saveBoolean(flag, List.of(on).contains(flag));
        }
    }

    private static ViewGroup adArea(Activity screen) {
        return screen.findViewById(R.id.ad_layout);
    }

    /**
     * Returns null when the banner request carries no AdMob extras, which the tests expect for a
     * personalised request, and otherwise returns its npa value.
     */
    private static String npa(Activity screen) {
        AdRequest request = ReflectionHelpers.getField(screen, "banner_adRequest");
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    /**
     * Builds a fresh screen through create, start and resume, and expects its ad area to be gone
     * and empty.
     */
    private static void assertHidden(Class<? extends Activity> screen) {
        Activity opened = Robolectric.buildActivity(screen).setup().get();
        assertEquals(screen.getSimpleName(), View.GONE, adArea(opened).getVisibility());
        assertEquals(0, adArea(opened).getChildCount());
    }

    /**
     * Expects exactly one child, an AdView, so a repeated resume must not add a second banner; the
     * interstitial must be loaded as well.
     */
    private static void assertAdsLoaded(Activity screen, String npa) {
        assertEquals(View.VISIBLE, adArea(screen).getVisibility());
        assertEquals(1, adArea(screen).getChildCount());
        assertTrue(adArea(screen).getChildAt(0) instanceof AdView);
        assertNotNull(ReflectionHelpers.getField(screen, "ad_mob_interstitial"));
        assertEquals(npa, npa(screen));
    }

    @Test
    public void eachScreenHidesLoadsOrAsksAsTheFlagsSay() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Class<? extends Activity> screen : SCREENS) {
            // With no flags set, the store-only flag is off and ads stay hidden.
            flags();
            assertHidden(screen);
            // Removing ads wins over the store-only flag.
            flags("REMOVE_ADS", "GOOGLE_PLAY_STORE_USERS_ONLY");
            assertHidden(screen);
            flags("GOOGLE_PLAY_STORE_USERS_ONLY");
            // Clearing the active network makes EUGeneralClass.isOnline return false. The saved
            // info is put back afterwards so that later cases run online.
            NetworkInfo online = network.getActiveNetworkInfo();
            shadowOf(network).setActiveNetworkInfo(null);
            assertHidden(screen);
            shadowOf(network).setActiveNetworkInfo(online);

            // The pause and second resume check that a reload still leaves a single banner; a
            // personalised request has no npa extra, hence null.
            assertAdsLoaded(Robolectric.buildActivity(screen).setup().pause().resume().get(), null);
            flags("GOOGLE_PLAY_STORE_USERS_ONLY", "SHOW_NON_PERSONALIZE_ADS");
            // A non-personalised answer puts npa "1" on the banner request.
            assertAdsLoaded(Robolectric.buildActivity(screen).setup().get(), "1");

            // An EEA user with no saved consent gets the dialog and no banner.
            flags("GOOGLE_PLAY_STORE_USERS_ONLY", "EEA_USER");
            Activity asked = Robolectric.buildActivity(screen).setup().get();
            assertTrue(screen.getSimpleName(), ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(0, adArea(asked).getChildCount());
            // Dismissed so that this showing dialog does not carry over into the next screen's
            // pass.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void consentAnswerIsSavedAndReadOnTheNextResume() {
        flags("GOOGLE_PLAY_STORE_USERS_ONLY", "EEA_USER");
        ActivityController<StereoTestActivity> controller = Robolectric.buildActivity(StereoTestActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the non-personalised answer, so saveConsent(true) sets both keys
        // true.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the main looper so that any work the click posted has run before the saved values
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
        assertTrue(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false));

        // The banner appears only after this pause and resume, once the saved answer is read with
        // npa "1".
        controller.pause().resume();
        assertAdsLoaded(controller.get(), "1");
    }

    @Test
    public void backShowsTheInterstitialBeforeLeavingOrLeavesAtOnce() {
        for (Class<? extends Activity> screen : SCREENS) {
            flags("GOOGLE_PLAY_STORE_USERS_ONLY");
            Activity withAd = Robolectric.buildActivity(screen).setup().get();
            // With ads on, back is expected to show the interstitial and wait rather than finish.
            // While it shows, the open-ad flag is down and the screen has dropped its interstitial
            // reference.
            withAd.onBackPressed();
            assertFalse(screen.getSimpleName(), withAd.isFinishing());
            assertFalse(EUGeneralHelper.is_show_open_ad);
            assertNull(ReflectionHelpers.getField(withAd, "ad_mob_interstitial"));
            // Idling lets the shown ad close; the flag comes back up and the screen finishes only
            // then.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(EUGeneralHelper.is_show_open_ad);
            assertTrue(withAd.isFinishing());

            flags();
            Activity withoutAd = Robolectric.buildActivity(screen).setup().get();
            // Set false by hand to check that back without an ad still restores the flag before
            // leaving at once.
            EUGeneralHelper.is_show_open_ad = false;
            withoutAd.onBackPressed();
            assertTrue(EUGeneralHelper.is_show_open_ad);
            assertTrue(withoutAd.isFinishing());
        }
    }
}
