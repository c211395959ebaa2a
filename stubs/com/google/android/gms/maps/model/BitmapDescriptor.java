// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Marker image, kept as its drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
    public int getResourceId() { return resourceId; }
}
