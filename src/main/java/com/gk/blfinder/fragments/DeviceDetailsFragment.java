/*
 * Shows one saved device record, chosen by the "ID" argument, on a map and lets the user navigate
 * to it or un-pair it. onCreateView wires the views, the banner ad, the map and the bond-state
 * receiver, then requests the map asynchronously. onMapReady configures the map and calls
 * LoadData, which queries the record and fills strLat, strLong, ip_address, address and deviceID;
 * the button handlers and the receiver read those fields afterwards. Un-pairing takes two steps:
 * the button asks the Bluetooth stack to remove the bond, and only the resulting
 * ACTION_BOND_STATE_CHANGED broadcast updates the database and redraws. LoadData draws on mMap, so
 * it must not run before onMapReady.
 */
package com.gk.blfinder.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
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

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

public class DeviceDetailsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * The default zoom to use when centering the map during startup
     */
    private static final int DEFAULT_ZOOM = 20;

    /**
     * Define marker customization
     */
    private ViewGroup infoWindow;
    private TextView tvName, tvAddress;

    /**
     * Copied from the current record by LoadData and null until it has run, so tapping Relocate
     * before the map is ready shows the "Location not saved" toast. ip_address holds the Bluetooth
     * address that is compared with bonded devices and with broadcast devices.
     */
    private String strLat, strLong, ip_address, address;

    private Button btnRelocateDevice, btnUnPairDevice;
    private TextView tvNoRecordFound;
    /**
     * Key from the fragment arguments that LoadData uses to look up the record; it stays 0 when no
     * arguments are given.
     */
    private long ID;
    /**
     * The record's "_id" column as read by LoadData; this value, not ID, is passed to
     * DBManager.UnPairDevice.
     */
    private long deviceID;

    private DBManager dbManager;
    private GoogleMap mMap;

    private MainTabActivity mActivity;

    private FrameLayout adContainerView;
    private AdView mAdView;
    private MapView mMapView;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Makes the global layout listener load the banner only on its first call, because that
     * listener stays registered and fires on every later layout pass.
     */
    private boolean initialLayoutComplete = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity stays null when the host is some other activity, and onCreateView dereferences
        // it for the ad, the map initializer and the receiver registration.
        if (context instanceof MainTabActivity) {
            mActivity = (MainTabActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = new DBManager();
        // Initializes Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.device_details_map, container, false);
        // Inflated with attachToRoot false, so the view has no parent and can be handed to the map
        // as info-window content.
        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.info_window_search, container, false);

        btnRelocateDevice = mView.findViewById(R.id.btnRelocateDevice);
        btnUnPairDevice = mView.findViewById(R.id.btnUnPairDevice);

        Bundle b = getArguments();
        if (b != null) {
            // getLong returns 0 when the key is absent.
            ID = b.getLong("ID");
        }

        ImageView btnBack = mView.findViewById(R.id.btnBack);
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
        // MapView needs the host's lifecycle calls forwarded to it; onCreate and onResume here let
        // it start drawing, and onDestroyView later sends onDestroy.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // A failure here is only printed; getMapAsync below is still called.
            MapsInitializer.initialize(mActivity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get a handle to the GoogleMap object and display marker.
        mMapView.getMapAsync(this);

        btnBack.setOnClickListener(v -> mActivity.onBackPressed());
        btnRelocateDevice.setOnClickListener(v -> {
            // Both coordinates must be non-empty strings; only their presence is tested here, not
            // their number format.
            if (strLat != null && !strLat.isEmpty() && strLong != null && !strLong.isEmpty()) {
                // Locale.ENGLISH keeps '.' as the decimal separator, and %f writes six decimals,
                // so lat "12.5", lng "77.25" and address "Home" give daddr=12.500000,77.250000
                // (Home).
                String uri = String.format(Locale.ENGLISH, "https://maps.google.com/maps?daddr=%f,%f (%s)", Double.valueOf(strLat), Double.valueOf(strLong), address);
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // The Google Maps app is tried first; if it is missing, the same URI goes to any
                // app that handles it, and a toast is the last resort.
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

        });
        btnUnPairDevice.setOnClickListener(v -> {
            // If BLUETOOTH_CONNECT is not granted or Bluetooth is off, the tap does nothing and
            // shows nothing.
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                if (Utility.isBluetoothOn(mActivity)) {
                    final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                    if (bondedDevices.isEmpty()) {
                        return;
                    }
                    // Compares the record's stored address with each bonded device and removes the
                    // bond of the first match only; the database is updated later, in
                    // mPairReceiver.
                    for (BluetoothDevice i : bondedDevices) {
                        if (ip_address.equals(i.getAddress())) {
                            unpairDevice(i);
                            break;
                        }
                    }
                }
            }
        });

        // Registered on the activity; the matching unregister is in onDestroyView.
        mActivity.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        return mView;
    }

    /**
     * Runs once, after the container has been laid out, because Utility.getAdSize is given
     * adContainerView to size an adaptive banner; the ad unit comes from the DeviceDetails string
     * resource.
     */
    private void loadBanner() {
        mAdView.setAdUnitId(getString(R.string.DeviceDetails));

        AdSize adSize = Utility.getAdSize(mActivity, adContainerView);
        // Set the adaptive ad size to the ad view.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored in a field because LoadData, which is also called later from mPairReceiver, draws
        // on it.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setIndoorEnabled(false);
        tvName = infoWindow.findViewById(R.id.tvName);
        tvAddress = infoWindow.findViewById(R.id.tvAddress);

        // Setting a custom info window adapter for the google map
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default info-window frame and makes the map ask
                // getInfoContents for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The shared infoWindow view is refilled from the marker's title and snippet on
                // each call, so it shows whichever marker is open.
                tvName.setText(marker.getTitle());
                tvAddress.setText(marker.getSnippet());
                return infoWindow;
            }
        });

        LoadData();
    }

    /**
     * Calls BluetoothDevice's removeBond through reflection with no arguments. Any exception,
     * including a missing method, is printed and swallowed, so a failure shows no message and
     * success is seen only as a bond-state broadcast.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to bond changes of any device; the permission is checked again before device names
     * are read.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    // Missing extras default to BluetoothDevice.ERROR, which matches neither
                    // branch below, so such broadcasts are ignored.
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A change from BONDING to NONE means a pairing attempt failed; the toast
                    // names the device, or shows its address when it has no name.
                    if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                        if (device != null) {
                            if (device.getName() != null && !device.getName().isEmpty()) {
                                Toast.makeText(mActivity, "Unable to connect with " + device.getName(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mActivity, "Unable to connect with " + device.getAddress(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {

                        // Only a bond removed from this record's device un-pairs it; the toast and
                        // the reload happen only when the database reports success.
                        if (device != null && device.getAddress().equals(ip_address) && dbManager.UnPairDevice(deviceID)) {
                            if (device.getName() != null && !device.getName().isEmpty()) {
                                Toast.makeText(mActivity, "Un-Paired with " + device.getName(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mActivity, "Un-Paired with " + device.getAddress(), Toast.LENGTH_LONG).show();
                            }
                            // Redraws so the marker switches to the unpaired icon, the circle
                            // disappears and the Un-Pair button is hidden.
                            LoadData();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // The receiver is unregistered first, so a late broadcast cannot call LoadData on a
        // destroyed map.
        mActivity.unregisterReceiver(mPairReceiver);
        mMapView.onDestroy();
        mAdView.destroy();
        super.onDestroyView();
    }

    /**
     * Loads the record for ID and redraws it. The map is cleared first so a reload after
     * un-pairing does not stack markers and circles. With no row, the buttons and map are hidden
     * and the no-record text is shown; otherwise the first row is read into the fields and a
     * marker is drawn if a latitude is stored. The cursor is closed at the end.
     */
    private void LoadData() {
        mMap.clear();
        Cursor mCursor = dbManager.GetDevice(ID);
        if (mCursor != null && mCursor.getCount() > 0) {
            btnRelocateDevice.setVisibility(View.VISIBLE);
            tvNoRecordFound.setVisibility(View.GONE);
            mMapView.setVisibility(View.VISIBLE);

            mCursor.moveToFirst();
            strLat = mCursor.getString(mCursor.getColumnIndexOrThrow("lat"));
            strLong = mCursor.getString(mCursor.getColumnIndexOrThrow("lng"));
            ip_address = mCursor.getString(mCursor.getColumnIndexOrThrow("ip_address"));
            address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
            deviceID = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
            int isPaired = mCursor.getInt(mCursor.getColumnIndexOrThrow("is_paired"));
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));

            LatLng loc = null;
            // A record without a latitude gets no marker and no camera move, but keeps the button
            // states set above.
            if (strLat != null && !strLat.isEmpty()) {
                loc = new LatLng(Double.parseDouble(strLat), Double.parseDouble(strLong));
                MarkerOptions marker = new MarkerOptions();
                marker.position(loc);
                marker.snippet(address);
                if (name != null && !name.isEmpty()) {
                    // With a name, the title shows the name and the address on two lines; without
                    // one, only the address.
                    marker.title(name + "\n" + ip_address);
                } else {
                    marker.title(ip_address);
                }
                // is_paired 0 gets the unpaired icon and no Un-Pair button; any other value gets
                // the paired icon, the button and a 10-metre circle around the location.
                if (isPaired == 0) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_unpaired));
                    btnUnPairDevice.setVisibility(View.GONE);
                } else {
                    btnUnPairDevice.setVisibility(View.VISIBLE);
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_paired));

                    CircleOptions circleOptions = new CircleOptions()
                            .center(loc)   //set center
                            .radius(10)   //set radius in meters
                            .fillColor(0x40FFEB3B)
                            .strokeColor(0x902979FF)
                            .strokeWidth(5F);

                    mMap.addCircle(circleOptions);
                }

                Marker m = mMap.addMarker(marker);
                // The tag is the cursor row position, which is always 0 here since only the first
                // row is read; showInfoWindow opens the bubble without a tap.
                int markerTag = mCursor.getPosition();
                if (m != null) {
                    m.setTag(markerTag);
                    m.showInfoWindow();
                }
            }

            if (loc != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, DEFAULT_ZOOM));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, DEFAULT_ZOOM));
            }

        } else {
            btnRelocateDevice.setVisibility(View.GONE);
            btnUnPairDevice.setVisibility(View.GONE);
            tvNoRecordFound.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.GONE);
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

}
