// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Error of a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) { super(code, message); }
}
