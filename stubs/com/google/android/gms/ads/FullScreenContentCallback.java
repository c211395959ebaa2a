// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Full-screen ad events; no-ops.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() { }
    public void onAdFailedToShowFullScreenContent(AdError adError) { }
    public void onAdShowedFullScreenContent() { }
}
