/*
 * Checks whether the device has a connected network and asks an EEA user for ad consent. The
 * dialog's two buttons save the answer as two FastSave booleans that the screens' ad flow reads
 * later.
 */
package com.obmetra.globle.polaritychecker.ks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.appizona.yehiahd.fastsave.FastSave;

public class EUGeneralClass {

    /**
     * Returns false when there is no active network at all and also when the active one is not
     * connected. AdsFlowTest makes the first case by clearing the active network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks an EEA user which ads may be shown and stores the answer; the screens read it on their
     * next resume.
     */
    public static void DoConsentProcess(Context context, Activity activity) {
        // The dialog is not cancelable, so it closes only through one of its two buttons, and
        // either button stores an answer.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_personalised, (dialog, which) -> saveConsent(false))
                .setNegativeButton(R.string.consent_non_personalised, (dialog, which) -> saveConsent(true))
                .show();
    }

    /**
     * Saves the choice first and then marks consent as set, so a non-personalised answer leaves
     * both keys true.
     */
    private static void saveConsent(boolean nonPersonalised) {
        FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", nonPersonalised);
        FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
    }
}
