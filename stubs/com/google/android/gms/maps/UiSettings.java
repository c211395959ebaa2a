// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). The map draws no controls, so the switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() { }
    public void setMapToolbarEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
    public void setMyLocationButtonEnabled(boolean enabled) { }
}
