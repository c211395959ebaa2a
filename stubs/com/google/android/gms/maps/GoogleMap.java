// Stand-in for the Play services class of this name, written for this project (no Play services on
// this machine). Draws nothing; keeps markers (until clear()), circles, the last camera update and listeners, and
// shows one info window at a time in its MapView (a click on it goes to the click listener).
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraUpdate camera;
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener clickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public boolean setIndoorEnabled(boolean enabled) { return true; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.adapter = adapter; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { clickListener = l; }
    public void animateCamera(CameraUpdate update) { camera = update; }
    public void moveCamera(CameraUpdate update) { camera = update; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Drops every marker and circle, and the info window that shows. */
    public void clear() {
        markers.clear();
        circles.clear();
        if (infoWindowView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public List<Marker> getMarkers() { return markers; }
    public List<Circle> getCircles() { return circles; }
    /** The last update given to moveCamera or animateCamera, or null. */
    public CameraUpdate getCamera() { return camera; }
    /** The marker whose info window is showing, or null. */
    public Marker getInfoWindowMarker() { return infoWindowMarker; }

    private void showInfoWindow(Marker marker) {
        View view = adapter == null ? null : adapter.getInfoWindow(marker);
        if (view == null && adapter != null) {
            view = adapter.getInfoContents(marker);
        }
        if (infoWindowView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindowMarker = view == null ? null : marker;
        infoWindowView = view;
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onInfoWindowClick(marker);
            }
        });
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
