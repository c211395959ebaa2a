// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). A banner size in dp: the given width, 50 high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context,
                                                                           int width) {
        return new AdSize(width, 50);
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
