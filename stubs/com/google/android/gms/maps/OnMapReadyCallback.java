// Stand-in for the Play services interface of this name, written for this project (no Play services
// on this machine). Receives the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
