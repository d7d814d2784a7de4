/*
 * Plays three short clips on a stereo test screen. Tapping the left, right or both panel starts a
 * MediaPlayer whose clip is routed by channel gain, and swaps that panel's icon to a highlighted
 * one for 700 ms. The players are built in finID through initStereo and released in onDestroy.
 * Each onResume reads stored FastSave flags to decide whether to hide the ad area or load a banner
 * and an interstitial. A back press shows a loaded interstitial when the flags allow it and the
 * app is in the foreground. Each route then finishes through BackScreen, either directly or from
 * the ad's dismiss or failure callback.
 */
package com.obmetra.globle.polaritychecker.ks;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Timer;
import java.util.TimerTask;

public class StereoTestActivity extends AppCompatActivity {

    RelativeLayout rel_ad_layout;
    ImageView img_left,img_right,img_both;
    RelativeLayout rltv_left,rltv_right,rltv_both;
    /**
     * Left, right and both clip players. They are null until initStereo builds them, and all three
     * are rebuilt whenever a play method finds its own player null.
     */
    MediaPlayer leftMediaPlayer;
    MediaPlayer rightMediaPlayer;
    MediaPlayer bothMediaPlayer;
    /**
     * Tick sound pool and the sample id returned by load. The pool is released in onDestroy.
     */
    public SoundPool soundPool;
    public int soundPoolId;
    AdRequest banner_adRequest, interstitial_adRequest;
    /**
     * Set by the load callback, and cleared on load failure or once the ad is shown, so a non-null
     * value means a loaded ad not yet shown.
     */
    InterstitialAd ad_mob_interstitial;
    AdView admob_adview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_stereo_test);

            // Shared static flag, set true on entry. DisplayInterstitialAd clears it while an
            // interstitial is up, and BackScreen sets it again.
            EUGeneralHelper.is_show_open_ad = true;

            finID();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finID() {
        try {

            img_left = findViewById(R.id.img_left);
            img_right = findViewById(R.id.img_right);
            img_both = findViewById(R.id.img_both);

            rltv_left = findViewById(R.id.rltv_left);
            rltv_right = findViewById(R.id.rltv_right);
            rltv_both = findViewById(R.id.rltv_both);

            // Audio is prepared before the click listeners are attached, so a first tap normally
            // finds the players ready.
            initBeep();
            initStereo();

            rltv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leftPlay();
                }
            });

            rltv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rightPlay();
                }
            });

            rltv_both.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bothPlay();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBeep() {

        SoundPool.Builder builder;

        builder = new SoundPool.Builder();
        builder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // With one stream, starting a new tick while one is playing stops the older one instead of
        // overlapping it.
        builder.setMaxStreams(1);

        soundPool = builder.build();
        // load is asynchronous. The returned id is kept so the sample can be played later, once
        // loading has finished.
        soundPoolId = soundPool.load(this, R.raw.tick, 1);
    }

    public void leftPlay() {
        if (leftMediaPlayer != null) {
            // The blue icon marks playback for a fixed 700 ms, whatever the clip's length.
            leftMediaPlayer.start();

            img_left.setImageResource(R.drawable.fic_left_blueh);

            // Timer threads cannot touch views, so the icon reset is posted back to the UI thread.
            // Each tap creates a new Timer, whose thread ends after its one task.
            Timer buttonTimer = new Timer();
            buttonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_left.setImageResource(R.drawable.fic_left_white);
                        }
                    });
                    buttonTimer.cancel();
                }
            }, 700);

        } else {
            // A missing player rebuilds all three, so this tap only prepares the audio and the
            // next tap plays it.
            initStereo();
        }
    }

    public void rightPlay() {
        if (rightMediaPlayer != null) {
            rightMediaPlayer.start();

            img_right.setImageResource(R.drawable.fic_right_blueh);

            Timer buttonTimer = new Timer();
            buttonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            img_right.setImageResource(R.drawable.fic_right_white);
                        }
                    });
                    buttonTimer.cancel();
                }
            }, 700);

        } else {
            initStereo();
        }
    }

    public void bothPlay() {
        if (bothMediaPlayer != null) {
            bothMediaPlayer.start();

            img_both.setImageResource(R.drawable.fic_both_blueh);

            Timer buttonTimer = new Timer();
            buttonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_both.setImageResource(R.drawable.fic_both_white);
                        }
                    });
                    buttonTimer.cancel();
                }
            }, 700);

        } else {
            initStereo();
        }
    }

    /**
     * setVolume takes left then right gain. 1f,0f sends the left clip only to the left speaker and
     * 0f,1f only to the right. The "both" player keeps equal default gain. Players built before
     * are released first.
     */
    private void initStereo() {
        if (leftMediaPlayer != null) {
            leftMediaPlayer.release();
        }
        leftMediaPlayer = MediaPlayer.create(this, R.raw.left);
        leftMediaPlayer.setVolume(1f, 0f);

        if (rightMediaPlayer != null) {
            rightMediaPlayer.release();
        }
        rightMediaPlayer = MediaPlayer.create(this, R.raw.right);
        rightMediaPlayer.setVolume(0f, 1f);

        if (bothMediaPlayer != null) {
            bothMediaPlayer.release();
        }
        bothMediaPlayer = MediaPlayer.create(this, R.raw.both);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each release is guarded because the fields stay null if setup never reached them.
        if (soundPool != null) {
            soundPool.release();
        }
        if (leftMediaPlayer != null) {
            leftMediaPlayer.release();
        }
        if (rightMediaPlayer != null) {
            rightMediaPlayer.release();
        }
        if (bothMediaPlayer != null) {
            bothMediaPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so ad visibility follows flag changes made while the screen was
        // away, such as a consent result or ads being removed.
        AdMobConsent();
    }
    private void AdMobConsent() {

        // Decision order: if ads are removed or the device is offline, the area is hidden; EEA
        // users with no stored consent go to the consent flow; all others load ads. Example:
        // online, EEA_USER true and ADS_CONSENT_SET false leads to DoConsentProcess, and nothing
        // loads here.
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {

            if (EUGeneralClass.isOnline(StereoTestActivity.this)) {

                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {

                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(StereoTestActivity.this, StereoTestActivity.this);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        } else {
            HideViews();
        }
    }
    private void AdsProcess() {
        // Ads load only when GOOGLE_PLAY_STORE_USERS_ONLY is stored true. Otherwise the area is
        // hidden even when consent allows ads.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }
    private void HideViews() {
        // Looked up again here because HideViews can run before LoadAdMobBannerAd has ever set the
        // field.
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // npa set to 1 asks AdMob for non-personalized ads. The extras are attached only when
        // SHOW_NON_PERSONALIZE_ADS is true.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);

        if (admob_adview != null) {
            rel_ad_layout.removeView(admob_adview);
            admob_adview.destroy();
        }
        // A fresh AdView is created each time and sized to the width at that moment, so a width
        // change between resumes gets a matching banner.
        admob_adview = new AdView(this);

        admob_adview.setAdSize(getAdSize());
        admob_adview.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);

        admob_adview.loadAd(banner_adRequest);

        // This runs from onResume, so the last resume's banner is replaced, not stacked.
        rel_ad_layout.addView(admob_adview);
    }
    private AdSize getAdSize() {
        // Adaptive banners need the width in dp. From API 30 the configuration gives it directly.
        // Before that, pixels are divided by density: 1080 px at density 2.75 gives 392.7,
        // truncated to 392 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int adWidth = getResources().getConfiguration().screenWidthDp;

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;

            float adWidthPixels = outMetrics.widthPixels;

            int adWidth = (int) (adWidthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }
    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            // Loading is asynchronous. Until onAdLoaded runs, a back press finds the field null
            // and simply finishes.
            InterstitialAd.load(StereoTestActivity.this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            ad_mob_interstitial = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            ad_mob_interstitial = null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // An interstitial is tried only for Play Store users whose ads are not removed. Every
        // other case finishes at once.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
            if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                ShowAdMobInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }
    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // Checks that the whole app process is at least started, so a full-screen ad is not
            // shown while the app is in the background.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }
    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    BackScreen();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    BackScreen();
                }
                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the field on show keeps the same ad from being shown twice. A new
                    // one loads on the next resume.
                    ad_mob_interstitial = null;
                }
            });
        }
        // The activity stays open while the ad shows. Finishing waits for the dismiss or failure
        // callback.
        ad_mob_interstitial.show(StereoTestActivity.this);
        EUGeneralHelper.is_show_open_ad = false;
    }
    private void BackScreen() {
        // Restores the shared flag that DisplayInterstitialAd cleared, before closing.
        EUGeneralHelper.is_show_open_ad = true;
        finish();
    }
}
