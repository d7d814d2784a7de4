/*
 * Drives a polarity-check screen: it loops a short pulse sound from the app assets at a chosen
 * frequency and shows the level and sign of what the microphone hears. A recorder thread, given
 * myHandler, feeds messages that the handler turns into a polarity icon, a dBFS readout and a VU
 * bar width. The threshold SeekBar converts its position to a sample amplitude, stored in that
 * thread's static threshold and in shared preferences. onResume wires the buttons, the SeekBar and
 * the recorder, while onPause and onDestroy clear the recorder flag and stop the sound. Ads load
 * according to stored flags, and Back either shows an interstitial or finishes directly.
 */
package com.obmetra.globle.polaritychecker.ks;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PolarityCheckerActivityfinal extends Activity implements View.OnClickListener {
    private static final String TAG = "PolarityChecker";

    RelativeLayout btn80;
    RelativeLayout btn160;
    RelativeLayout btn500;
    RelativeLayout btn1k2;
    RelativeLayout btn4k;
    private RelativeLayout selectedFreq;
    /**
     * Resolved once per instance; basepath is the folder that onCreate rebuilds and fills with
     * copies of the assets.
     */
    private String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    private String basepath = extStorageDirectory + "/PolarityChecker";
    /**
     * Starts as a value that none of initFreqColor's cases match, so no button is selected until a
     * frequency button is pressed.
     */
    private String freqHighlight = "FR";

    /**
     * Runs on the thread that created the activity, so its messages can update views here.
     * amplitude and the hold timestamp persist between messages, while peak is local to each one.
     */
    public Handler myHandler = new Handler() {
        long displayPeakAmplitudeUnixTime = 0;
        double amplitude;
        public void handleMessage(Message msg) {
            // Reset to 0 for every message, so a what 2 message counts as no peak and can return
            // the icon to its idle look.
            double peak= 0;
            switch (msg.what) {
                case 1:
                    peak = msg.arg1;
                    break;
                case 2:
                    amplitude = msg.arg1;
                    break;
            }

            TextView tvLevel = findViewById(R.id.tvLevel);

            ImageView ivNoPolarity = findViewById(R.id.ivNoPol);


            long now = System.currentTimeMillis();
            // A plus or minus icon is held for 1500 ms: while that window runs, no message, not
            // even a zero peak, changes the icon. Only plus and minus restart the window.
            if(now > (displayPeakAmplitudeUnixTime + 1500)) {

                Drawable nova;
                // Values above 1 show plus, negatives show minus and 0 shows idle; a peak of
                // exactly 1 matches no branch and leaves the icon as it was.
                if(peak>1) {
                    nova = getResources().getDrawable(R.drawable.fic_oval_medium);
                    ivNoPolarity.setBackground(nova);
                    ivNoPolarity.setImageResource(R.drawable.plus);

                    displayPeakAmplitudeUnixTime = System.currentTimeMillis();
                }
                if(peak<0) {
                    nova = getResources().getDrawable(R.drawable.fic_oval_high);
                    ivNoPolarity.setBackground(nova);
                    ivNoPolarity.setImageResource(R.drawable.minus);

                    displayPeakAmplitudeUnixTime = System.currentTimeMillis();
                }
                if(peak==0) {
                    nova = getResources().getDrawable(R.drawable.fic_oval_low);
                    ivNoPolarity.setBackground(nova);
                    ivNoPolarity.setImageResource(0);

                }
            }

            // A sample pinned at either 16-bit limit is treated as clipping.
            if (amplitude != Short.MAX_VALUE && amplitude != Short.MIN_VALUE) {
                // Computes dBFS rounded to one decimal. For example, amplitude 16384 gives
                // 16384/32768 = 0.5; log10 of that is about -0.301, times 200 is -60.2, rounded to
                // -60, then divided by 10 gives -6.0 dBFS.
                int px = (int) Math.round(10 * 20 * Math.log10(Math.abs(amplitude)/32768));
                double dbfs = (double)px/10;
                drawVU(dbfs);
                tvLevel.setTextColor(Color.LTGRAY);
                tvLevel.setText("Sound level: " + Double.toString(dbfs) + " dBFS");
            }
            else {
                tvLevel.setTextColor(Color.RED );
                tvLevel.setText("Sound level: " + "CLIP " + "dBFS");
                // With 0 dBFS, drawVU sets the bar width to 0.
                drawVU(0);
            }

        }
    };

    private boolean polButtonState = true;
    private boolean polarityToggle = false;
    private String pulse2Play = "pulse80Hz.mp3";
    private boolean pulsePlaying = false;

    /**
     * Asks for microphone permission with request code 1 without waiting for the answer, then
     * rebuilds the pulse folder. An existing folder is deleted and recreated, so the copies always
     * come fresh from the assets. Exceptions from the whole setup are swallowed.
     */
    @Override

    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_polarity);

            // Set true at creation; DisplayInterstitialAd sets it false and BackScreen sets it
            // true again.
            EUGeneralHelper.is_show_open_ad = true;

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);

            try{
                File file = new File(basepath);
                if(!file.exists()){
                    file.mkdirs();
                    copyAssets2SD();
                }else{
                    deleteDirectory(basepath);
                    file.mkdirs();
                    copyAssets2SD();
                }
            }catch(Exception e){e.printStackTrace();}


            // Copying pulse sound files to SD card for later playing
            // also create the folder
            File file = new File(basepath);
            // After the block above, the folder normally exists, so this copy runs only when the
            // earlier creation left it missing.
            if(!file.exists()){
                file.mkdirs();
                copyAssets2SD();
            }

        }catch(Exception ex){
            ex.toString();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // takes care of drawing VU immediately after orientation change
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 69 is the same default that onResume and drawVU use when no threshold has been saved.
        int threshold = prefs.getInt("threshold", 69);
        drawVUColors(threshold);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Static flag read by recorderThread; onResume starts a new thread only when
        // recordThreadRunning is false.
        recorderThread.recording = false;
        stopSound();
    }
    @Override
    public void onRestart() {

        super.onRestart();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSound();
        recorderThread.recording = false;
    }

    /**
     * Saves the raw SeekBar step, not the dBFS value, and commit writes synchronously. The method
     * returns false whatever commit reports.
     */
    public boolean thresholdToSharedPrefs(int v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("threshold", v);
        editor.commit();
        return false;

    }

    /* ************************************************************************************
     * function for playing sound pulses
     * ************************************************************************************ */
    private MediaPlayer mediaPlayer;
    /**
     * Picks the asset by polarityToggle: either the plain name or the same name with an INVERTED_
     * prefix. It reads straight from the APK assets, not from the copies in basepath. Any failure,
     * such as a missing asset, is printed and leaves the earlier state.
     */
    private void playSound(String pulseFileName){
        try{
            AssetFileDescriptor afd = null;
            if(polarityToggle == false){
                afd = getAssets().openFd(pulseFileName);
                Log.d(TAG, "onClick: PLAY NORM");
            }
            if(polarityToggle == true){
                afd = getAssets().openFd("INVERTED_" + pulseFileName);
                Log.d(TAG, "onClick: PLAY INV");
            }

            // A player kept from an earlier call is reused; reset returns it to the idle state
            // that setDataSource requires.
            if(mediaPlayer == null){
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The asset descriptor may be closed once setDataSource has returned.
            afd.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            // Looping keeps the pulse repeating until stopSound.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            pulsePlaying = true;

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a player that is playing: it is stopped, released and set to null, so the next
     * playSound builds a new one.
     */
    private void stopSound(){
        try{
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                pulsePlaying = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // Only btn80 starts playback. The other buttons switch the pulse only when a sound is
        // already playing, by calling playSound again with the new file. freqHighlight records the
        // choice for initFreqColor on the next resume.
        switch (view.getId()) {
            case R.id.btn80:
                pulse2Play = "pulse80Hz.mp3";
                playSound("pulse80Hz.mp3");
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        playSound(pulse2Play);
                    }
                }
                freqHighlight = "80";
                break;

            case R.id.btn160:
                pulse2Play = "pulse160Hz.mp3";
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        playSound(pulse2Play);
                    }
                }
                freqHighlight = "160";
                break;
            case R.id.btn500:
                pulse2Play = "pulse500Hz.mp3";
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        playSound(pulse2Play);
                    }
                }
                freqHighlight = "500";
                break;
            case R.id.btn1k2:
                pulse2Play = "pulse1k2Hz.mp3";
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        playSound(pulse2Play);
                    }
                }

                freqHighlight = "1k2";
                break;
            case R.id.btn4k:
                pulse2Play = "pulse4kHz.mp3";
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        playSound(pulse2Play);
                    }
                }

                freqHighlight = "4k";
                break;
        }
    }

    /* ************************************************************************************
     * function to copy the pulse assets to sdcard
     * ************************************************************************************ */
    private void copyAssets2SD() {
        AssetManager assetManager = getResources().getAssets();

        String[] files = null;

        try {
            files = assetManager.list("");
        } catch (Exception e) {
            Log.e("read assets ERROR", e.toString());
            e.printStackTrace();
        }
        // Every top-level asset entry is tried. Entries that cannot be opened or written are
        // logged and skipped, and a copy that fails closes its streams.
        for (int i = 0; i < files.length; i++) {
            try {
                InputStream in = assetManager.open(files[i]);
                // Each entry is written under basepath with its asset name, replacing any file of
                // that name.
                OutputStream out = new FileOutputStream(basepath + "/" + files[i]);
                try {
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                }catch(Exception e ){
                    Log.e("copy files to SD ERROR", e.toString());
                    e.printStackTrace();
                }finally{
                    // Left set only when the copy failed part way.
                    if(in != null) in.close();
                    if(out != null) out.close();
                }

            } catch(Exception e) {
                Log.e("copy files to SD ERROR", e.toString());
                e.printStackTrace();
            }
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream, and leaves both streams
     * open for the caller to close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /* ************************************************************************************
     * function to clean up and delete the pulse folder on sd card
     * ************************************************************************************ */
    public static boolean deleteDirectory(File folder) {
        // Works depth first: subfolders are emptied by recursion before the folder itself is
        // deleted, because File.delete removes only empty directories. The result is that of the
        // final delete, which is false for a path that does not exist.
        if(folder.exists()){
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return folder.delete();
    }
    /**
     * String form, used by onCreate for basepath.
     */
    public static boolean deleteDirectory(String curPath){
        File file = new File(curPath);
        return deleteDirectory(file);
    }


    /**
     * Turns a dBFS value of 0 or below into the bar width, width = -val*2*sliderWidth/99; with a
     * 990 px slider, -6.0 dBFS gives 12*10 = 120 px. When the slider width differs from the last
     * one seen, the colored scale is first redrawn with the saved threshold.
     */
    public void drawVU(double val){
        SeekBar sbAudioSensitivity = findViewById(R.id.sbThreshold);

        double sliderWidth = sbAudioSensitivity.getWidth();
        ImageView ivVUbg = findViewById(R.id.ivVUbg);
        if(sliderWidth != sbThresholdOldWidth){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int threshold = prefs.getInt("threshold", 69);
            drawVUColors(threshold);
            sbThresholdOldWidth = sliderWidth;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivVUbg.getLayoutParams();
        lp.width = (int) (-val*2 * (sliderWidth/99));
        ivVUbg.setLayoutParams(lp);

    }
    // routine runs every coz of sbThreshold change AND orientation change
    private double sbThresholdOldWidth = 1;
    /**
     * Sizes the scale images from the slider width in pixels: the below part spans threshold/96 of
     * it, the above part 94/96, and each of the fifteen blok rows 1/16. With a 960 px slider and
     * threshold 69, that gives 690 px, 940 px and 60 px. Lookup or cast failures are printed and
     * the layout stays as it was.
     */
    public void drawVUColors(int threshold){
        TableRow tr;
        try{
            SeekBar sbAudioSensitivity = findViewById(R.id.sbThreshold);
            double sliderWidth = sbAudioSensitivity.getWidth();
            ImageView ivVUbelow = findViewById(R.id.ivVUbelow);
            ImageView ivVUabove = findViewById(R.id.ivVUabove);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivVUbelow.getLayoutParams();
            double scalingFactor = sliderWidth/96;
            lp.width = (int) (scalingFactor * threshold);
            ivVUbelow.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) ivVUabove.getLayoutParams();
            lp2.width = (int) (scalingFactor * 94);
            ivVUabove.setLayoutParams(lp2);

            // squeeze the TableRows to the threshold slider width
            for(int i=1; i<16; i++){
                String rowNameS = "blok" + Integer.toString(i);
                // Row ids are looked up by name, blok1 to blok15, in this package's resources.
                tr = findViewById(getResources().getIdentifier(rowNameS, "id", "com.obmetra.globle.polaritychecker.ks"));
                TableRow.LayoutParams trlp = (TableRow.LayoutParams) tr.getLayoutParams();
                trlp.width = (int) (sliderWidth/16);
                tr.setLayoutParams(trlp);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Maps freqHighlight to its button. freqHighlight is only ever assigned string literals, which
     * are interned, so == matches them; a value that matches none keeps the earlier selection.
     */
    private void initFreqColor(String freq){
        if(freq == "80") {
            selectedFreq = findViewById(R.id.btn80);
        }
        if(freq == "160"){
            selectedFreq = findViewById(R.id.btn160);
        }
        if(freq == "500"){
            selectedFreq = findViewById(R.id.btn500);
        }
        if(freq == "1k2"){
            selectedFreq = findViewById(R.id.btn1k2);
        }
        if(freq == "4k"){
            selectedFreq = findViewById(R.id.btn4k);
        }
    }


    @Override
    public void onResume() {
        try{
            super.onResume();

            // Ads are set up on every resume, so each resume may replace the banner and request a
            // new interstitial.
            AdMobConsent();

            // The static flag prevents a second recorder thread from starting. The new thread is
            // given myHandler, whose messages update the views.
            if(recorderThread.recordThreadRunning == false){
                new recorderThread(myHandler).start();
            }

            // Setting up threshold SeekBar listener
            // Setting recorderThread.threshold according to SeekBar percentage
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int threshold = prefs.getInt("threshold", 69);
            SeekBar sbAudioSensitivity = findViewById(R.id.sbThreshold);


            // The listener is attached before setProgress, so a change in progress reaches it and
            // sets both recorderThread.threshold and the saved value.
            sbAudioSensitivity.setOnSeekBarChangeListener(new sbThresholdListener());
            sbAudioSensitivity.setProgress(threshold);
            drawVUColors(threshold);


            btn80 = findViewById(R.id.btn80);
            btn160 = findViewById(R.id.btn160);
            btn500 = findViewById(R.id.btn500);
            btn1k2 = findViewById(R.id.btn1k2);
            btn4k = findViewById(R.id.btn4k);


            btn80.setOnClickListener(this);
            btn160.setOnClickListener(this);
            btn500.setOnClickListener(this);
            btn1k2.setOnClickListener(this);
            btn4k.setOnClickListener(this);

            initFreqColor(freqHighlight);

        } catch(Exception ex){
            ex.toString();
        }

    }

    /**
     * Converts each step to dBFS and then to a linear 16-bit amplitude for recorderThread.
     * tvThreshold is looked up when the listener is built, so the listener must be created after
     * setContentView.
     */
    private class sbThresholdListener implements SeekBar.OnSeekBarChangeListener{
        TextView tvThreshold = findViewById(R.id.tvThreshold);

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            double threshold = -48 + i*0.50; // starts at -48 dBFS, half a dB per step
            tvThreshold.setText("Threshold: " + threshold + " dBFS");
            // Step 69 gives -48 + 34.5 = -13.5 dBFS; 10^(-13.5/20) is about 0.211, and times 32768
            // that is about 6925 after truncation.
            recorderThread.threshold = (int) (Math.pow(10, threshold/20) * 32768);
            drawVUColors(i);
            thresholdToSharedPrefs(i);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

    }

    /**
     * The checks run in this order: removed ads hide the ad area; otherwise being offline hides
     * it; an EEA user without stored consent goes to the consent process; everyone else goes to
     * AdsProcess.
     */
    private void AdMobConsent(){
        if(FastSave.getInstance().getBoolean("REMOVE_ADS", false))
        {
            HideViews();
        }
        else
        {
            if (EUGeneralClass.isOnline(this))
            {
                if(FastSave.getInstance().getBoolean("EEA_USER",  false))
                {
                    if(FastSave.getInstance().getBoolean("ADS_CONSENT_SET",  false))
                    {
                        AdsProcess();
                    }
                    else
                    {
                        EUGeneralClass.DoConsentProcess(this, this);
                    }
                }
                else
                {
                    AdsProcess();
                }
            }
            else
            {
                HideViews();
            }
        }
    }

    private void AdsProcess()
    {
        // Ads load only when GOOGLE_PLAY_STORE_USERS_ONLY is stored as true; with the default of
        // false, the ad area is hidden.
        if(FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false))
        {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        }
        else
        {
            HideViews();
        }
    }

    private void HideViews()
    {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    RelativeLayout rel_ad_layout;

    AdRequest banner_adRequest;
    AdView mAdView;

    private void LoadAdMobBannerAd()
    {
        // The npa extra requests non-personalized ads and is attached only when
        // SHOW_NON_PERSONALIZE_ADS is set.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false))
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        else
            banner_adRequest = new AdRequest.Builder().build();

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);
        // Each resume replaces the last resume's banner.
        if (mAdView != null) {
            rel_ad_layout.removeView(mAdView);
            mAdView.destroy();
        }
        mAdView = new AdView(PolarityCheckerActivityfinal.this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        mAdView.loadAd(banner_adRequest);
        rel_ad_layout.addView(mAdView);
    }

    /**
     * Gives the adaptive anchored banner size for the screen width in dp. Before Android 11 the
     * width is computed from pixels and density: 1080 px at density 2.625 gives 411 dp after
     * truncation.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    getResources().getConfiguration().screenWidthDp);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;

            float adWidthPixels = outMetrics.widthPixels;

            int adWidth = (int) (adWidthPixels / density);

            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
    }
    InterstitialAd ad_mob_interstitial;
    AdRequest interstitial_adRequest;
    /**
     * Loads asynchronously. The field holds the ad only after onAdLoaded and is cleared on
     * failure, so a Back press before loading finishes falls through to BackScreen.
     */
    private void LoadAdMobInterstitialAd()
    {
        try
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false))
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            else
                interstitial_adRequest = new AdRequest.Builder().build();

            // Load an interstitial ad.
            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    ad_mob_interstitial = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadError) {
                    ad_mob_interstitial = null;
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * An interstitial is tried only for GOOGLE_PLAY_STORE_USERS_ONLY users who have not removed
     * ads.
     */
    @Override
    public void onBackPressed()
    {
        // The activity either shows an interstitial, finishing once it is dismissed, or
        // finishes now.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false))
        {
            if(!FastSave.getInstance().getBoolean("REMOVE_ADS", false))
            {
                ShowAdMobInterstitialAd();
            }
            else
            {
                BackScreen();
            }
        }
        else
        {
            BackScreen();
        }
    }

    private void ShowAdMobInterstitialAd()
    {
        if (ad_mob_interstitial != null)
        {
            // Shows the ad only while the app process is at least STARTED; otherwise the activity
            // just finishes.
            if(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            {
                DisplayInterstitialAd();
            }
            else
            {
                BackScreen();
            }
        }
        else
        {
            BackScreen();
        }
    }

    private void DisplayInterstitialAd()
    {
        if(ad_mob_interstitial != null)
        {
            // Dismissal and a failure to show both leave through BackScreen, so the activity
            // finishes either way.
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    BackScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {

                    // Cleared once shown, so the same ad object is not shown a second time.
                    ad_mob_interstitial = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    BackScreen();
                }
            });
        }

        // Show Ad.
        ad_mob_interstitial.show(this);
        // Set false right after show; BackScreen sets it back to true when the activity finishes.
        EUGeneralHelper.is_show_open_ad = false;
    }

    /**
     * Restores is_show_open_ad to true before finishing, undoing the false set when an
     * interstitial is shown.
     */
    private void BackScreen()
    {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
    }
}
