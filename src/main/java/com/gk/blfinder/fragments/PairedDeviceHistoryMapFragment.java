/*
 * Draws every saved device record on one map, with a marker for each row that has a latitude, and
 * opens navigation to a record when its info window is tapped. onCreateView wires the back button,
 * the banner ad and the MapView, then requests the map asynchronously. onMapReady configures the
 * map, fetches all rows, draws them and centers the camera. The cursor from that fetch stays open
 * in mCursor because each marker's tag is its row position, which the info-window click listener
 * uses to read the row again; onDestroyView closes it.
 */
package com.gk.blfinder.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gk.blfinder.R;
import com.gk.blfinder.Utility;
import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.database.DBManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class PairedDeviceHistoryMapFragment extends Fragment implements OnMapReadyCallback {

    /** The default zoom to use when centering the map during startup */
    private static final int DEFAULT_ZOOM = 20;

    /** Define marker customization */
    private ViewGroup infoWindow;
    private TextView tvName, tvAddress;

    /**
     * Last paired location met while drawing, cleared before each draw; it takes priority over
     * other rows when the camera is centered.
     */
    private LatLng latLngPaired;

    private DBManager dbManager;
    /**
     * Kept open after drawing so the info-window click listener can return to the tapped marker's
     * row; closed with the view.
     */
    private Cursor mCursor;

    private MainTabActivity mActivity;

    private FrameLayout adContainerView;
    private AdView mAdView;
    private MapView mMapView;
    private TextView tvNoRecordFound;

    /**
     * Lets the layout listener load the banner only on its first call, because the listener stays
     * registered and fires on every later layout pass.
     */
    private boolean initialLayoutComplete = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainTabActivity) {
            // onCreateView dereferences mActivity, so the host must be a MainTabActivity.
            mActivity = (MainTabActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = new DBManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.paired_device_list_map, container, false);
        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.info_window, container, false);

        ImageView btnListView = mView.findViewById(R.id.btnListView);
        tvNoRecordFound = mView.findViewById(R.id.tvNoRecordFound);
        adContainerView = mView.findViewById(R.id.adView_container);
        // Create an ad.
        mAdView = new AdView(mActivity);
        adContainerView.addView(mAdView);

        // Since we're loading the banner based on the adContainerView size, we need
        // to wait until this view is laid out before we can get the width.
        adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!initialLayoutComplete) {
                initialLayoutComplete = true;
                loadBanner();
            }
        });

        mMapView = mView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        // Forwards onCreate and onResume to the MapView so it starts drawing; onDestroyView later
        // sends onDestroy.
        mMapView.onResume();

        try {
            MapsInitializer.initialize(mActivity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get a handle to the GoogleMap object and display marker.
        mMapView.getMapAsync(this);

        // btnListView leaves this screen through the activity's back handling.
        btnListView.setOnClickListener(v -> mActivity.onBackPressed());

        return mView;
    }

    /**
     * Sizes an adaptive banner from adContainerView's width, so it runs only after the first
     * layout; the ad unit comes from the HistoryMap string resource.
     */
    private void loadBanner() {
        mAdView.setAdUnitId(getString(R.string.HistoryMap));

        AdSize adSize = Utility.getAdSize(mActivity, adContainerView);
        // Set the adaptive ad size to the ad view.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setIndoorEnabled(false);
        tvName = infoWindow.findViewById(R.id.tvName);
        tvAddress = infoWindow.findViewById(R.id.tvAddress);

        // Markers without a tag are ignored. The tag is the Integer cursor position stored while
        // drawing, so moveToPosition returns to that marker's row; for example, a marker drawn
        // from the third row carries 2.
        googleMap.setOnInfoWindowClickListener(marker -> {
            if (marker.getTag() != null) {
                Integer myMarker = (Integer) marker.getTag();
                mCursor.moveToPosition(myMarker);
                String strLat = mCursor.getString(mCursor.getColumnIndexOrThrow("lat"));
                String strLong = mCursor.getString(mCursor.getColumnIndexOrThrow("lng"));
                String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));

                // Locale.ENGLISH keeps '.' as the decimal separator, and %f writes six decimals;
                // the Google Maps app is tried first, then any app that handles the URI, then a
                // toast.
                if (!strLat.isEmpty() && !strLong.isEmpty()) {
                    String uri = String.format(Locale.ENGLISH, "https://maps.google.com/maps?daddr=%f,%f (%s)", Double.valueOf(strLat), Double.valueOf(strLong), address);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    mIntent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(mIntent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(mActivity, "Please install a map application.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(mActivity, "Location not saved, Please enable Location or GPS.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Setting a custom info window adapter for the google map
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default frame; getInfoContents supplies the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                tvName.setText(marker.getTitle());
                tvAddress.setText(marker.getSnippet());
                return infoWindow;
            }
        });

        // The cursor is kept in a field and not closed after drawing, because the click listener
        // above reads it later.
        mCursor = dbManager.FetchAllDevice();
        // Reset before drawing, so only paired rows from this pass decide where the camera goes.
        latLngPaired = null;
        if (mCursor != null && mCursor.getCount() > 0) {
            tvNoRecordFound.setVisibility(View.GONE);
            mMapView.setVisibility(View.VISIBLE);

            LatLng loc = null;
            // Walks every row; loc is overwritten by each row that has a latitude, so after the
            // loop it holds the location of the last such row.
            if (mCursor.moveToFirst()) {
                do {
                    String strLat = mCursor.getString(mCursor.getColumnIndexOrThrow("lat"));
                    String strLong = mCursor.getString(mCursor.getColumnIndexOrThrow("lng"));
                    String ip_address = mCursor.getString(mCursor.getColumnIndexOrThrow("ip_address"));
                    String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
                    int isPaired = mCursor.getInt(mCursor.getColumnIndexOrThrow("is_paired"));
                    String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));

                    if (strLat != null && !strLat.isEmpty()) {
                        loc = new LatLng(Double.parseDouble(strLat), Double.parseDouble(strLong));
                        MarkerOptions marker = new MarkerOptions();
                        marker.position(loc);
                        marker.snippet(address);
                        if (name != null && !name.isEmpty()) {
                            marker.title(name + "\n" + ip_address);
                        } else {
                            marker.title(ip_address);
                        }
                        // is_paired 0 gets only the unpaired icon; any other value gets the paired
                        // icon and a 10-metre circle, and becomes latLngPaired.
                        if (isPaired == 0) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_unpaired));
                        } else {
                            latLngPaired = loc;
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_paired));

                            CircleOptions circleOptions = new CircleOptions()
                                    .center(latLngPaired)   //set center
                                    .radius(10)   //set radius in meters
                                    .fillColor(0x40FFEB3B)
                                    .strokeColor(0x902979FF)
                                    .strokeWidth(5F);

                            googleMap.addCircle(circleOptions);
                        }

                        Marker m = googleMap.addMarker(marker);
                        // The tag is this row's position, which the click listener uses to re-read
                        // the row.
                        int markerTag = mCursor.getPosition();
                        if (m != null) {
                            m.setTag(markerTag);
                            // Only rows with is_paired exactly 1 open their info window; the map
                            // shows one info window at a time, so the bubble of the last such row
                            // stays open.
                            if (isPaired == 1) {
                                m.showInfoWindow();
                            }
                        }
                    }
                } while (mCursor.moveToNext()); // shift cursor
            }

            // The camera centers on the last paired location, or, if no row is paired, on the last
            // row with a location. For example, rows paired at P1, unpaired at U and paired at P2
            // center on P2, while two unpaired rows center on the second. If no row has a
            // latitude, the camera does not move.
            if (latLngPaired != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngPaired, DEFAULT_ZOOM));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngPaired, DEFAULT_ZOOM));
            } else if (loc != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, DEFAULT_ZOOM));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, DEFAULT_ZOOM));
            }
        } else {
            // With no rows, the map is hidden and the no-record text is shown; mCursor may still
            // hold an empty cursor, which is closed in onDestroyView.
            tvNoRecordFound.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        mAdView.destroy();
        // mCursor stays null until onMapReady has run, or if the query returned null.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroyView();
    }
}
