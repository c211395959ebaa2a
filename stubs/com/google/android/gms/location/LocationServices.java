// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Hands out FusedLocationProviderClients.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() { }
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
