// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). A circle on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) { this.options = options; }
    public LatLng getCenter() { return options.getCenter(); }
    public double getRadius() { return options.getRadius(); }
}
