// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). A marker on a GoogleMap: its options plus a tag.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final Consumer<Marker> infoWindowShower;
    private Object tag;

    /** GoogleMap.addMarker passes its info-window display. */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }
    public void showInfoWindow() { infoWindowShower.accept(this); }
}
