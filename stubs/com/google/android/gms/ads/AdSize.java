// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no ad server, just the
// members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize();
    }
}
