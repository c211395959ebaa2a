// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Receives updates; no-op.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) { }
}
