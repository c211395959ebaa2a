// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Makes BitmapDescriptors.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() { }
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
