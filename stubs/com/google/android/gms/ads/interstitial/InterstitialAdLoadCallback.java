// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Load outcome; no-ops.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) { }
    public void onAdFailedToLoad(LoadAdError loadAdError) { }
}
