// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Nothing to set up; returns 0 (success).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() { }
    public static int initialize(Context context) { return 0; }
}
