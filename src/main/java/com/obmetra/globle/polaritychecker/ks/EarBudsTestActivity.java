/*
 * Runs a timing check between a repeating tick sound and three looping animations, then shows how
 * far the sliding bar is from its midpoint when the user pauses. onCreate finds the views,
 * measures the screen and builds the SoundPool. The play button toggles between startLatencyTest
 * and stopLatencyTest, while the reset button and onPause go through resetAction, which stops the
 * test and animates every view back to its start. initAnim lazily builds the animators and the 30
 * ms colour task that startAnim then starts, so it must run first. On each resume, saved flags
 * decide whether a banner and an interstitial load or the ad area is hidden, and back press may
 * show the interstitial before finishing.
 */
package com.obmetra.globle.polaritychecker.ks;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields hold the views, the three animators and the Timers that start, stop and reset share.
 */
public class EarBudsTestActivity extends AppCompatActivity{

    /**
     * This is the colour-flash task, built by initAnim only while null. stopAnim and resetAction
     * null it after cancelling, because a cancelled TimerTask cannot be scheduled again and the
     * next start needs a fresh one with a new firstTime.
     */
    private TimerTask timerTask;
    /**
     * Created in startAnim to run timerTask every 30 ms. It is cancelled and nulled together with
     * timerTask.
     */
    private Timer timer;
    private boolean firstLaunch;
    public boolean removeAds;
    public LinearLayout bottomVerticalBar2,bottomHorizontalBar;
    public TextView msText;
    public LinearLayout centerBar,centerBar2;
    private LinearLayout barLayout,ballLayout;
    public LinearLayout bar;
    private LinearLayout bounceBall;
    private LinearLayout rotateBar;
    private ObjectAnimator barAnim;
    private ObjectAnimator rotateAnim;
    /**
     * Schedules the tick sound. It is cancelled and nulled on stop, and a new Timer is made on
     * each start, since a cancelled Timer takes no more tasks.
     */
    private Timer beepTimer;
    private ObjectAnimator ballAnim;
    /**
     * barLayoutWidth and barWidth are captured in initAnim, and stopAnim uses them to turn the
     * paused bar position into milliseconds.
     */
    public int barLayoutWidth;
    public int barWidth;
    /**
     * The SoundPool is built with one stream, so only one tick plays at a time. onDestroy releases
     * it and sets it to null, and startLatencyTest rebuilds it when it is null.
     */
    public SoundPool soundPool;
    public int soundPoolId;
    public ImageView latencyStartImage;
    public LinearLayout latencyPlayButton;
    public LinearLayout resetButton;
    private boolean isTablet;
    /**
     * Toggle state for the play button, set true only after a start completes without throwing.
     */
    private boolean isLatencyStart;
    public AdView adView;
    AdRequest banner_adRequest;
    AdRequest interstitial_adRequest;
    RelativeLayout rel_ad_layout;
    InterstitialAd ad_mob_interstitial;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_earbuds);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                actionBar.setElevation(0);
            }

            // Only DisplayInterstitialAd sets this flag to false, just after showing an ad.
            // BackScreen sets it back to true.
            EUGeneralHelper.is_show_open_ad = true;

            checkPrefs();

            findViews();

            // isTablet must be set before displayRatioAction runs, because that method only
            // considers fullscreen on non-tablets.
            isTablet = checkIsTablet();

            displayRatioAction();

            initBeep();

            SharedPreferences sharedPreferences = getSharedPreferences("APP_SETTING", MODE_PRIVATE);
            removeAds = sharedPreferences.getBoolean("REMOVE_ADS", false);

            if(isTablet) {
                LinearLayout topLayout = findViewById(R.id.top_layout);
                // Converts 20 dp with convertDpToPixel; at 320 dpi this gives 40 px of padding on
                // the top, left and right sides.
                int padding = convertDpToPixel(20, this);
                topLayout.setPadding(padding,padding,padding,0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Estimates the diagonal in inches from pixels divided by dpi on each axis. For 1080x1920 at
     * 420 dpi, 2.57 and 4.57 inches give about 5.24 inches, which is below 7.5, so the device is
     * not a tablet.
     */
    private boolean checkIsTablet() {
        DisplayMetrics dm = null;
        try {
            WindowManager manager = getWindowManager();
            Display display = manager.getDefaultDisplay();
            dm = new DisplayMetrics();
            display.getMetrics(dm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        double mScreenSize = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        double mScreenSizeMin = 7.5;
        return mScreenSize >= mScreenSizeMin;
    }

    /**
     * Scales dp by densityDpi/160 and rounds to the nearest pixel. For example, 20 dp at 480 dpi
     * becomes 60 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * A missing key falls back to ads shown and first launch true.
     */
    private  void checkPrefs() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("APP_SETTING", MODE_PRIVATE);
            removeAds = sharedPreferences.getBoolean("REMOVE_ADS", false);
            firstLaunch = sharedPreferences.getBoolean("FIRST_LAUNCH", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the real display size, including system bars, so the ratio is height over the full
     * width.
     */
    private void displayRatioAction() {
        try {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                float ratio = (float) metrics.heightPixels / (float) metrics.widthPixels;
                if (isTablet) {

                } else {
                    // On phones, a height-to-width ratio under 1.61 turns on fullscreen. 1280x800
                    // gives 1.6 and goes fullscreen, while 1920x1080 gives about 1.78 and does
                    // not.
                    if (ratio < 1.61f) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void findViews() {
        try {
            bar = findViewById(R.id.anim_bar);
            bounceBall = findViewById(R.id.anim_ball);
            rotateBar = findViewById(R.id.anim_rotate_bar);
            barLayout = findViewById(R.id.bar_layout);
            ballLayout = findViewById(R.id.ball_layout);
            latencyStartImage= findViewById(R.id.latency_test_start_image);
            msText=findViewById(R.id.ms_text);
            bottomHorizontalBar=findViewById(R.id.bottom_horizontal_bar);
            bottomVerticalBar2=findViewById(R.id.bottom_vertical_bar2);
            centerBar=findViewById(R.id.center_bar);
            centerBar2=findViewById(R.id.center_bar_2);

            latencyPlayButton = findViewById(R.id.latency_test_start);
            // Play toggles the test: the first click starts it and the next click stops it.
            latencyPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startLatencyTest();
                }
            });

            resetButton=findViewById(R.id.latency_test_reset);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetAction();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the test first, so the pause listener sets msText, which this method then clears. It
     * also cancels and nulls each animator so that initAnim rebuilds them with freshly measured
     * end values.
     */
    public void resetAction(){
        try {
            stopLatencyTest();
            if(barAnim != null) {
                barAnim.removeAllListeners();
                barAnim.cancel();
                barAnim = null;
            }

            // With only end values given, the bar slides from wherever it stopped back to zero
            // translation over 500 ms.
            ObjectAnimator resetBarAnim = ObjectAnimator.ofPropertyValuesHolder(bar,
                    PropertyValuesHolder.ofFloat("translationX", 0),
                    PropertyValuesHolder.ofFloat("translationY", 0));

            resetBarAnim.setDuration(500);
            resetBarAnim.setRepeatMode(ObjectAnimator.REVERSE);
            resetBarAnim.start();

            if(ballAnim != null) {
                ballAnim.removeAllListeners();
                ballAnim.cancel();
                ballAnim = null;
            }

            ObjectAnimator resetBallAnim = ObjectAnimator.ofPropertyValuesHolder(bounceBall,
                    PropertyValuesHolder.ofFloat("translationX", 0),
                    PropertyValuesHolder.ofFloat("translationY", 0));
            resetBallAnim.setDuration(500);
            resetBallAnim.setRepeatMode(ObjectAnimator.REVERSE);
            resetBallAnim.start();

            if (rotateAnim!= null) {
                rotateAnim.removeAllListeners();
                rotateAnim.cancel();
                rotateAnim = null;
            }
            // Starts from the current rotation so the bar turns back to 0 without jumping.
            ObjectAnimator resetRotateAnim = ObjectAnimator.ofFloat(rotateBar, "rotation", rotateBar.getRotation(), 0);
            resetRotateAnim.setRepeatMode(ObjectAnimator.REVERSE);
            resetRotateAnim.setDuration(500);
            // Both buttons stay disabled while the views move back, so a new test cannot start
            // from positions that are still changing.
            resetRotateAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    latencyPlayButton.setEnabled(false);
                    resetButton.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    latencyPlayButton.setEnabled(true);
                    resetButton.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            resetRotateAnim.start();
            // A separate 500 ms timer also re-enables the buttons. It cancels itself after its
            // single run so its thread ends.
            Timer btnTimer = new Timer();
            btnTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            latencyPlayButton.setEnabled(true);
                            resetButton.setEnabled(true);
                        }
                    });
                    btnTimer.cancel();
                }
            }, 500);

            // When reached through stopLatencyTest, stopAnim has normally cleared these already,
            // so the null check makes this second pass do nothing.
            if(timer != null && timerTask != null) {
                timerTask.cancel();
                timerTask = null;
                timer.cancel();
                timer = null;
            }

            msText.setText("");
            msText.setTextColor(Color.parseColor("#ffffff"));
            bottomVerticalBar2.setBackgroundColor(Color.parseColor("#ffffff"));
            bottomHorizontalBar.setBackgroundColor(Color.parseColor("#ffffff"));
            centerBar.setBackgroundColor(Color.parseColor("#ffffff"));
            centerBar2.setBackgroundColor(Color.parseColor("#ffffff"));
            // The white reset is repeated after 200 ms so that any colour update the cancelled 30
            // ms task had already posted to the UI thread gets overwritten.
            Timer resetTimer = new Timer();
            resetTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            msText.setText("");
                            msText.setTextColor(Color.parseColor("#ffffff"));
                            bottomVerticalBar2.setBackgroundColor(Color.parseColor("#ffffff"));
                            bottomHorizontalBar.setBackgroundColor(Color.parseColor("#ffffff"));
                            centerBar.setBackgroundColor(Color.parseColor("#ffffff"));
                            centerBar2.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    });
                    resetTimer.cancel();
                }
            }, 200);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void initBeep(){
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(1).build();

        soundPoolId = soundPool.load(this,R.raw.tick,1);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Leaving the screen stops the beep timer, the colour task and the animations through the
        // same path as the reset button.
        resetAction();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        clearSoundPool();
    }


    private void clearSoundPool() {
        try {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: initAnim must create the animators and timerTask before startAnim uses them.
     * Any exception is swallowed before isLatencyStart is set, which leaves the toggle in its
     * stopped state.
     */
    public void startLatencyTest() {
        if(!isLatencyStart) {
            if(soundPool == null) {
                initBeep();
            }
            try {
                initAnim();
                // plays the sound
                TimerTask beepTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Plays at full left and right volume with priority 1, no loop and normal
                        // rate. It runs on the Timer thread.
                        soundPool.play(soundPoolId, 1, 1, 1, 0, 1);
                    }
                };
                beepTimer = new Timer();
                // The first tick comes at 500 ms, then every 1000 ms, so ticks fall at 500, 1500
                // and 2500 ms after start.
                beepTimer.scheduleAtFixedRate(beepTask, 500, 1000);
                startAnim();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        latencyStartImage.setImageResource(R.drawable.pause);
                    }
                });
                isLatencyStart = true;
            }catch (Exception ex) {
            }
        }else {
            stopLatencyTest();
        }
    }

    /**
     * Null checks let this run when no test is active, as it does from onPause and resetAction.
     */
    private void stopLatencyTest() {
        try {
            if(beepTimer != null) {
                beepTimer.cancel();
                beepTimer = null;
            }
            stopAnim();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    latencyStartImage.setImageResource(R.drawable.play);
                }
            });
            isLatencyStart = false;
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initAnim() {
        try {
            setAnimatorDurationScale();
            if(barAnim == null) {
                // The bar moves linearly from 0 to the track width minus the bar width, for
                // example 1000 − 40 = 960 px, in 1000 ms. It then restarts from 0, so its position
                // within each second is proportional to time.
                barAnim = ObjectAnimator.ofPropertyValuesHolder(bar,
                        PropertyValuesHolder.ofFloat("translationX",
                                barLayout.getWidth()-bar.getWidth()),
                        PropertyValuesHolder.ofFloat("translationY", 0));
                barAnim.setDuration(1000);
                barAnim.setRepeatCount(ValueAnimator.INFINITE);
                barAnim.setInterpolator(new LinearInterpolator());
            }

            if(ballAnim == null) {
                // The ball drops by the container height minus its own height in 500 ms and then
                // reverses, which makes one down-and-up cycle every 1000 ms.
                ballAnim = ObjectAnimator.ofPropertyValuesHolder(bounceBall,
                        PropertyValuesHolder.ofFloat("translationX", 0),
                        PropertyValuesHolder.ofFloat("translationY",
                                ballLayout.getHeight()-bounceBall.getHeight()));
                ballAnim.setDuration(500);
                ballAnim.setRepeatCount(ValueAnimator.INFINITE);
                ballAnim.setRepeatMode(ObjectAnimator.REVERSE);
                ballAnim.setInterpolator(new BounceInterpolator());

                ballAnim.setInterpolator(new AccelerateInterpolator());
            }
            if(rotateAnim == null) {
                // One full turn per 1000 ms, so all three animations share the tick's one-second
                // period.
                rotateAnim = ObjectAnimator.ofFloat(rotateBar, "rotation", 0, 360);
                rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
                rotateAnim.setInterpolator(new LinearInterpolator());
                rotateAnim.setDuration(1000);
            }
            barLayoutWidth = barLayout.getWidth();
            barWidth = bar.getWidth();
            final int accentColor = Color.parseColor("#03DAC5");
            final int whiteColor = Color.parseColor("#ffffff");
            if(timerTask == null) {
                timerTask = new TimerTask() {
                    // State kept per task: firstTime is taken on the task's first run, so phase
                    // counts from this task's own start.
                    private boolean isFirstTimer = true;
                    private long firstTime;
                    @Override
                    public void run() {
                        if (isFirstTimer) {
                            isFirstTimer = false;
                            firstTime = System.currentTimeMillis();
                        }

                        // Elapsed time modulo 1000, minus 500, gives a phase from −500 to 499. For
                        // example, an elapsed 2480 ms gives −20 and lights the bars, while 2600 ms
                        // gives 100 and shows white.
                        long phase = ((System.currentTimeMillis() - firstTime) % 1000) - 500;
                        if (phase > 500) {
                            phase = 500;
                        }
                        if (phase < -500) phase = -500;
                        final long finalPhase = phase;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The window is ±30 ms, matching the tick period, so roughly one
                                // tick per cycle lights the bars. For example, an elapsed 1510 ms
                                // gives phase = 10 and shows the accent colour.
                                if (finalPhase < 30 && finalPhase > -30) {
                                    bottomVerticalBar2.setBackgroundColor(accentColor);
                                    bottomHorizontalBar.setBackgroundColor(accentColor);
                                    centerBar.setBackgroundColor(accentColor);
                                    centerBar2.setBackgroundColor(accentColor);
                                } else {
                                    bottomVerticalBar2.setBackgroundColor(whiteColor);
                                    bottomHorizontalBar.setBackgroundColor(whiteColor);
                                    centerBar.setBackgroundColor(whiteColor);
                                    centerBar2.setBackgroundColor(whiteColor);
                                }
                            }
                        });
                    }
                };
            }


        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pauses rather than ends the animators, and hooks the bar's pause so the offset is read from
     * the position where it stopped.
     */
    private void stopAnim() {
        if (barAnim != null) {
            barAnim.addPauseListener(new Animator.AnimatorPauseListener() {
                @Override
                public void onAnimationPause(Animator animator) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Maps the bar's x across its travel span to 0–1000 ms and subtracts
                            // 500. With a 960 px span, x = 480 reads 0ms, x = 576 reads +100ms,
                            // and x = 0 reads −500ms. The long cast truncates toward zero, and
                            // zero prints without a plus sign.
                            long offset = ((long) ((bar.getX() / (barLayoutWidth - barWidth)) * 1000)) - 500;
                            if (offset > 500) {
                                offset = 500;
                            }
                            if (offset < -500) offset = -500;

                            if (offset > 0) {
                                msText.setText("+" + offset + "ms");
                            } else {
                                msText.setText(offset + "ms");
                            }

                        }
                    });
                }

                @Override
                public void onAnimationResume(Animator animator) {

                }
            });
            barAnim.pause();
        }

        if (ballAnim != null) {
            ballAnim.pause();
        }

        if (rotateAnim != null) {
            rotateAnim.pause();
        }

        // After cancelling, timerTask is nulled so that initAnim builds a new task, since a
        // cancelled one cannot be rescheduled.
        if(timer != null && timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            timer.cancel();
            timer = null;
        }

    }

    private void startAnim() {
        timer = new Timer();
        bar.setVisibility(View.VISIBLE);
        bounceBall.setVisibility(View.VISIBLE);
        rotateBar.setVisibility(View.VISIBLE);
        // Ticks start at once and then every 30 ms. firstTime is taken on the first tick, so phase
        // is near 0 about 500 ms later, the same moment the first beep is scheduled (500 ms delay,
        // then every 1000 ms).
        timer.scheduleAtFixedRate(timerTask,0,30);
        // The three animators start together right after the timer, so their one-second cycles
        // share a start. The bar crosses its midpoint at 500 ms, together with the first tick.
        ballAnim.start();
        barAnim.start();
        rotateAnim.start();
    }


    private void setAnimatorDurationScale() {
        // Forces a normal animator speed even if the system scale was changed
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0.0f) != 1.0f) {
            try {
                // The static setDurationScale is looked up by reflection. Any Throwable is
                // swallowed, and in that case animations run at the system scale while the
                // Timer-driven ticks do not.
                Method method = ValueAnimator.class.getMethod("setDurationScale", Float.TYPE);
                method.invoke(null, 1.0f);
            } catch (Throwable th) {
            }
        }
    }

    //============================= ADMOB PROCESSES =================================================

    /**** ADMOB CONSENT ****/
    @Override
    protected void onResume() {
        // Ad state is re-checked on every resume, so a new banner is built each time the screen
        // returns.
        super.onResume();

        AdMobConsent();
    }

    /**
     * If REMOVE_ADS is set or the device is offline, the ad area is hidden. An EEA user without
     * recorded consent goes to the consent process, which leaves the ad area unchanged here. All
     * other cases load ads.
     */
    private void AdMobConsent() {
        /**** ADMOB POLICY ****/

        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(this, this);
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
        // Ads load only when GOOGLE_PLAY_STORE_USERS_ONLY is true; otherwise the ad area is
        // hidden.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // The npa extra is attached to the request only when SHOW_NON_PERSONALIZE_ADS is set.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);
        // The last resume's banner gives way to the new one.
        if (adView != null) {
            rel_ad_layout.removeView(adView);
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        adView.loadAd(banner_adRequest);
        rel_ad_layout.addView(adView);
    }

    /**
     * The adaptive banner needs the width in dp. From Android R onward it is read from the
     * configuration; below that it is pixels divided by density, for example 1080 / 2.625 ≈ 411
     * dp.
     */
    private AdSize getAdSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int adWidth = getResources().getConfiguration().screenWidthDp;

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }

    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                interstitial_adRequest = new AdRequest.Builder()
                        .build();
            }

            // Loading is asynchronous. On success the ad is stored for back press; on failure the
            // field is cleared, so back press simply finishes.
            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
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
        // The interstitial is tried only for Play Store users who have not removed ads. Every
        // other path finishes right away.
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
            // Shows the ad only when it has loaded and the app process is at least STARTED;
            // otherwise it finishes without an ad.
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
            // Both dismissal and a failure to show lead to BackScreen, so the activity finishes
            // either way. onAdShowedFullScreenContent clears the field so the same ad is not shown
            // twice.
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
                    ad_mob_interstitial = null;
                }
            });
        }
        ad_mob_interstitial.show(this);
        EUGeneralHelper.is_show_open_ad = false;
    }

    private void BackScreen() {
        // Sets the open-ad flag back to true before finishing, undoing the false set while an
        // interstitial was on screen.
        EUGeneralHelper.is_show_open_ad = true;
        finish();
    }

}
