package com.obmetra.globle.polaritychecker.ks;

import android.app.Application;

import com.appizona.yehiahd.fastsave.FastSave;

/**
 * The app's Application: it holds the ad settings that the screens share and readies FastSave
 * before any screen asks for it.
 */
public class EUGeneralHelper extends Application {

    /** False only while an interstitial is on screen. */
    public static boolean is_show_open_ad = true;
    // AdMob's published test units
    public static String ad_mob_banner_ad_id = "ca-app-pub-3940256099942544/6300978111";
    public static String ad_mob_interstitial_ad_id = "ca-app-pub-3940256099942544/1033173712";

    @Override
    public void onCreate() {
        super.onCreate();
        FastSave.init(getApplicationContext());
    }
}
