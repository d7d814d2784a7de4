// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no ad server, just the
// members this app calls.
package com.google.android.gms.ads;

public class AdError {
}
