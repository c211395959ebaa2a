/*
 * Shows on a MapView the first row from DBManager.GetConnectedDevice, with a marker, a circle and
 * a shared info-window view, and offers two actions: opening navigation to the saved coordinates
 * in a map app, and removing the Bluetooth bond of the bonded device whose address equals the
 * row's ip_address. onCreate gets the Bluetooth adapter and a DBManager. onCreateView sets up the
 * ad, the map view and the buttons, and registers a bond-state receiver on the activity.
 * onMapReady installs the info window and calls LoadData, which fills the location, address and id
 * fields that the buttons and the receiver read. When a bond-removal broadcast names the loaded
 * address and the row updates, LoadData runs again; onDestroyView unregisters the receiver and
 * destroys the map and ad views.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class PairedDeviceMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set only when the host is MainTabActivity, and used unchecked throughout, including by the
     * receiver.
     */
    private MainTabActivity mActivity;
    private GoogleMap mMap;
    private MapView mMapView;
    private static final String TAG = PairedDeviceMapFragment.class.getName();
    private BluetoothAdapter mBluetoothAdapter;
    private DBManager dbManager;
    private Button btnRelocateDevice,btnUnPairDevice;
    private TextView tvNoRecordFound,tvName,tvAddress;
    /**
     * Inflated once per view; every marker's info contents return this same ViewGroup.
     */
    private ViewGroup infoWindow;
    /**
     * Coordinates as stored text, filled by LoadData and parsed by the Relocate handler.
     */
    private String strLat,strLong;
    /**
     * ip_address is the Bluetooth hardware address matched against bonded devices and broadcasts;
     * address is the text shown as the marker snippet and the navigation label.
     */
    private String ip_address,address;
    /**
     * Zoom level passed to newLatLngZoom when the camera centres on the saved location.
     */
    private static final int DEFAULT_ZOOM = 20;
    /**
     * _id of the row loaded by LoadData, passed to dbManager.UnPairDevice.
     */
    private long deviceID;
    private FrameLayout adContainerView;
    private AdView mAdView;
    /**
     * Guards loadBanner so it runs once per view although the layout listener fires repeatedly.
     */
    private boolean initialLayoutComplete = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof MainTabActivity) {
            mActivity = (MainTabActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created once per fragment and shared by LoadData and the bond receiver.
        dbManager=new DBManager();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paired_device_map, container, false);
        // Inflated without attaching to the container, so the info window adapter can return it on
        // its own.
        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.info_window_search,container, false);
        tvNoRecordFound = view.findViewById(R.id.tvNoRecordFound);

        adContainerView = view.findViewById(R.id.adView_container);
        // Create a new ad view.
        mAdView = new AdView(mActivity);
        adContainerView.addView(mAdView);
        // Reset so that a rebuilt view's new AdView loads again, since the fragment instance keeps
        // this flag.
        initialLayoutComplete = false;


        // Monitor the state of the Activity and load the ad if the containing ViewGroup has
        // non-zero width and height.
        adContainerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The first pass means the container has been laid out before loadBanner
                        // sizes the ad from it.
                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true;
                            loadBanner();
                        }
                    }
                });

        mMapView = view.findViewById(R.id.mapView);
        // Initialise the MapView
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        // Set the map ready callback to receive the GoogleMap object
        try {
            // A failure here is only printed; getMapAsync still runs.
            MapsInitializer.initialize(mActivity.getApplicationContext());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // onMapReady arrives later; until then LoadData has not run and the location, address and
        // id fields stay unset.
        mMapView.getMapAsync(this);

        btnRelocateDevice = view.findViewById(R.id.btnRelocateDevice);
        btnUnPairDevice = view.findViewById(R.id.btnUnPairDevice);
        btnRelocateDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For strLat "12.5" and strLong "77.25", the format gives
                // daddr=12.500000,77.250000 followed by the address in parentheses; Locale.ENGLISH
                // keeps the decimal point a dot.
                if(!strLat.isEmpty() && !strLong.isEmpty()) {
                    String uri = String.format(Locale.ENGLISH, "https://maps.google.com/maps?daddr=%f,%f (%s)", Double.valueOf(strLat), Double.valueOf(strLong), address);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // The map app package is tried first; if no activity handles it, the same link
                    // is retried without a package, and if that also fails a toast asks for a map
                    // app.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    try
                    {
                        startActivity(mapIntent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        try
                        {
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        }
                        catch(ActivityNotFoundException innerEx)
                        {
                            Toast.makeText(mActivity, "Please install a map application.", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                else {
                    // Reached when the saved coordinates are empty strings, as for a device stored
                    // without a location.
                    Toast.makeText(mActivity,"Location not saved, Please enable Location or GPS.",Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnUnPairDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without BLUETOOTH_CONNECT granted, or with Bluetooth off, the click does
                // nothing.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    if(Utility.isBluetoothOn(mActivity)) {
                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                        // Find the bonded device matching the saved address and unpair it.
                        if (!pairedDevices.isEmpty()) {

                            for (BluetoothDevice device : pairedDevices) {
                                // Only the first bonded device with the saved address is unpaired;
                                // the outcome arrives later as a broadcast to mPairReceiver.
                                if(ip_address.equals(device.getAddress())) {
                                    unpairDevice(device);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

        // Register the broadcast receiver for state changes
        mActivity.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The receiver is registered on the activity, not the fragment, so onDestroyView must
        // unregister it from the same activity.
        return view;
    }

    /**
     * Same once-per-view banner setup as the list screen, with this screen's own unit id resource.
     */
    private void loadBanner() {
        mAdView.setAdUnitId(getString(R.string.PairedDevice_Banner));
        AdSize adSize = Utility.getAdSize(mActivity,adContainerView);
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in a field because LoadData draws on it and may run again from the bond receiver.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.setIndoorEnabled(false);
        // Looked up once here; getInfoContents rewrites them for whichever marker opens its
        // window.
        tvName = infoWindow.findViewById(R.id.tvName);
        tvAddress = infoWindow.findViewById(R.id.tvAddress);
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){

            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null keeps the default window frame, so the map asks getInfoContents
                // for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // The title may hold a name and an address on two lines, as LoadData builds it.
                tvName.setText(marker.getTitle());
                tvAddress.setText(marker.getSnippet());
                return infoWindow;
            }
        });
        // Called only after mMap is set, since LoadData draws on it.
        LoadData();
    }
    private void LoadData() {
        // Removes the previous marker and circle, so a reload after un-pairing does not leave the
        // old device drawn.
        mMap.clear();
        Cursor cursor=dbManager.GetConnectedDevice();
        if(cursor !=null && cursor.getCount()>0) {
            // Only the first row is shown, even when the query returns more.
            cursor.moveToFirst();
            strLat=cursor.getString(cursor.getColumnIndexOrThrow("lat"));
            strLong=cursor.getString(cursor.getColumnIndexOrThrow("lng"));
            ip_address=cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
            address=cursor.getString(cursor.getColumnIndexOrThrow("address"));
            String strName=cursor.getString(cursor.getColumnIndexOrThrow("name"));
            deviceID=cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // The buttons show as soon as a row exists, even one without a location.
            btnRelocateDevice.setVisibility(View.VISIBLE);
            btnUnPairDevice.setVisibility(View.VISIBLE);

            tvNoRecordFound.setVisibility(View.GONE);
            mMapView.setVisibility(View.VISIBLE);
            // A device saved without a location gets no marker; Relocate then says so.
            if (strLat == null || strLat.isEmpty()) {
                cursor.close();
                return;
            }
            // For strLat "12.5" and strLong "77.25", the marker and circle go at latitude 12.5,
            // longitude 77.25.
            LatLng latLng=new LatLng(Double.parseDouble(strLat), Double.parseDouble(strLong));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.snippet(address);

            // A name such as "Speaker" gives the title "Speaker", a line break, then the address;
            // a null or empty name gives the address alone.
            if(strName!=null && !strName.isEmpty())
                markerOptions.title(strName+"\n"+ip_address);
            else
                markerOptions.title(ip_address);

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_paired));

            // CircleOptions radius is in metres, so this draws a 10 m ring around the location.
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(10)
                    .fillColor(0x40FFEB3B)
                    .strokeColor(0x902979FF)
                    .strokeWidth(5);

            mMap.addCircle(circleOptions);

            Marker marker=mMap.addMarker(markerOptions);
            // The tag is the cursor position, 0 here because only the first row is read.
            marker.setTag(cursor.getPosition());
            // Opens the info window at once, without a tap on the marker.
            marker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM) );

        }
        else
        {
            // Empty state: no device row, so both actions and the map hide and the message shows.
            btnRelocateDevice.setVisibility(View.GONE);
            btnUnPairDevice.setVisibility(View.GONE);
            tvNoRecordFound.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.GONE);
        }
        // Closes the cursor on the drawn and empty paths; the no-location path closes it before
        // returning.
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Failures from reflection or the call are printed and swallowed, so the click then gives no
     * feedback.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is hidden from the public API, so it is called through reflection
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered on the activity in onCreateView; it reports failed pairings and confirmed
     * un-pairings, and reloads the map after a matching un-pair.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // A missing extra defaults to ERROR, which matches neither branch, so no toast
                    // appears.
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    BluetoothDevice pairedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // BOND_BONDING to BOND_NONE means a pairing attempt failed; the toast names
                    // the device, or its address when the name is null or empty.
                    if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                        // Device failed to pair with the remote device
                        if (pairedDevice != null) {
                            if (pairedDevice.getName() != null) {
                                if (!pairedDevice.getName().isEmpty()) {
                                    Toast.makeText(mActivity, "Unable to connect with " + pairedDevice.getName(), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mActivity, "Unable to connect with " + pairedDevice.getAddress(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mActivity, "Unable to connect with " + pairedDevice.getAddress(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                        // Device unpaired from the remote device
                        if (pairedDevice != null) {
                            // BOND_BONDED to BOND_NONE means a bond was removed, whether by the
                            // Unpair button or elsewhere.
                            if (pairedDevice.getName() != null) {
                                if (!pairedDevice.getName().isEmpty()) {
                                    Toast.makeText(mActivity, "Un-Paired with " + pairedDevice.getName(), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mActivity, "Un-Paired with " + pairedDevice.getAddress(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mActivity, "Un-Paired with " + pairedDevice.getAddress(), Toast.LENGTH_LONG).show();
                            }
                            // deviceID is the row loaded by LoadData, un-paired only when the
                            // broadcast names its address. A successful update reloads the map
                            // with the next connected device or the empty state.
                            boolean deviceRemoved = pairedDevice.getAddress().equals(ip_address) && dbManager.UnPairDevice(deviceID);
                            if( deviceRemoved)
                            {
                                LoadData();
                            }
                        }
                    }
                }
            }
        }
    };
    @Override
    public void onDestroyView() {
        // Unregisters from the activity that registered it, balancing the single registration made
        // in each onCreateView.
        mActivity.unregisterReceiver(mPairReceiver);
        // Forwards destruction to the MapView, matching the onCreate and onResume calls made in
        // onCreateView.
        mMapView.onDestroy();
        mAdView.destroy();
        super.onDestroyView();
    }
}
