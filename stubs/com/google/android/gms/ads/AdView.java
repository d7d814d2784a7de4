// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no ad server, just the
// members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad server: the banner stays empty. */
    public void loadAd(AdRequest adRequest) {
    }

    /** Nothing is held, so nothing is freed. */
    public void destroy() {
    }
}
