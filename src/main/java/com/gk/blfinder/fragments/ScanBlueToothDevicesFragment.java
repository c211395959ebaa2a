/*
 * Scans for nearby Bluetooth devices, lists them, pairs with a tapped device and stores each
 * paired device in the database with the phone's last known coordinates and a geocoded street
 * address. onCreateView checks that Bluetooth is on, asks for location permission and registers
 * two receivers. The discovery receiver fills the two parallel lists listBT and
 * btdevice_array_list, and the view list is refreshed when discovery finishes. A tapped row is
 * looked up in listBT by position and bonded; the bond receiver then calls SaveDevice.
 * lastKnownLocation is fed by getLastLocation and by periodic updates on a handler thread between
 * onResume and onPause, and SaveDevice reads it on a worker thread.
 */
package com.gk.blfinder.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gk.blfinder.BTDevice;
import com.gk.blfinder.PermissionManager;
import com.gk.blfinder.R;
import com.gk.blfinder.Utility;
import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.adapter.BTDeviceAdapter;
import com.gk.blfinder.database.DBManager;
import com.gk.blfinder.logger.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host must be a MainTabActivity: mActivity is only assigned for that host type, and nearly
 * every method here dereferences it.
 */
public class ScanBlueToothDevicesFragment extends Fragment {

    private final static String TAG = ScanBlueToothDevicesFragment.class.getCanonicalName();
    private MainTabActivity mActivity;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Display rows handed to BTDeviceAdapter as the same list object. The row click handler maps a
     * row position to listBT by index, so it relies on both lists being filled in the same order.
     */
    private final ArrayList<BTDevice> btdevice_array_list = new ArrayList<>();
    private BTDeviceAdapter mBtDeviceAdapter;
    private TextView no_record;
    private ProgressDialog mProgressDialog;
    private ActivityResultLauncher<Intent> enableBtResultLauncher;
    private ActivityResultLauncher<String[]> enableBtPermissionResultLauncher;
    /**
     * Raw devices from discovery, used for the duplicate check in ACTION_FOUND and for pairing by
     * row position.
     */
    private final List<BluetoothDevice> listBT = new ArrayList<>();
    private DBManager dbManager;
    private Button btnPairedDevice;
    /**
     * Written by the getLastLocation listener on the main thread and by mLocationCallback on the
     * handler thread; read by the SaveDevice worker thread. While it is null, a saved device gets
     * empty coordinates and the address "Unknown".
     */
    private Location lastKnownLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Gates getDeviceLocation. It is set by getLocationPermission or the permission result
     * callback and is not cleared anywhere in this class.
     */
    private boolean locationPermissionGranted = false;
    /**
     * Created here and in onResume when null, started in onResume, and quit and nulled in onPause,
     * so every resume after the first uses a new thread.
     */
    private HandlerThread mLocationHandlerThread = null;
    private Looper mLocationHandlerLooper = null;
    private LocationCallback mLocationCallback;
    /**
     * The builder is kept so startLocationUpdates can build a fresh request on each resume.
     */
    private LocationRequest.Builder locationRequest;
    private boolean initialLayoutComplete = false;

    public ScanBlueToothDevicesFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any other host type leaves mActivity null.
        if (context instanceof MainTabActivity) {
            this.mActivity = (MainTabActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbManager = new DBManager();

        // Only created here; onResume starts it.
        mLocationHandlerThread = new HandlerThread("locationHandlerThread");

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mActivity);

        // The interval is 1000 ms, and setMaxUpdates caps one request at 1000 results. At one fix
        // per second that is about 1000 s, roughly 16.7 minutes, after which updates stop until
        // the next onResume requests them again.
        locationRequest = new LocationRequest.Builder(1000);
        locationRequest.setIntervalMillis(1000);
        locationRequest.setMaxUpdates(1000);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                // A batch can hold several fixes; the loop keeps only the last one.
                for (Location location : locationResult.getLocations()) {
                    lastKnownLocation = location;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.scan_device_list, container, false);

        ImageView btnMenu = rootView.findViewById(R.id.btnMenu);

        enableBtResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {

                    // Any other result, such as the user declining, leaves the state as it is.
                    // RESULT_OK re-runs the check, which now finds Bluetooth enabled.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        CheckBlueToothState();
                    }
                });

        enableBtPermissionResultLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), permissionResult -> {

                    // The result map yields null for a permission that has no entry.
                    // Boolean.TRUE.equals treats both null and false as denied, so granting only
                    // coarse location still reaches the granted branch.
                    Boolean fineLocation = permissionResult.get(Manifest.permission.ACCESS_FINE_LOCATION);

                    Boolean coarseLocation = permissionResult.get(Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!Boolean.TRUE.equals(fineLocation) && !Boolean.TRUE.equals(coarseLocation)) {
                        Toast.makeText(mActivity, "Location permission Denied", Toast.LENGTH_SHORT).show();
                    } else {
                        // Either location permission is enough here, whereas
                        // getLocationPermission's immediate path needs both.
                        locationPermissionGranted = true;
                        getDeviceLocation();

                        if (Utility.isBluetoothOn(mActivity)) {
                            findBlueToothDevices();
                        }
                    }
                });

        no_record = rootView.findViewById(R.id.no_record);
        btnPairedDevice = rootView.findViewById(R.id.btnPairedDevice);
        Button btnSearchDevice = rootView.findViewById(R.id.btnSearchDevice);
        ListView lvBluetoothDevices = rootView.findViewById(R.id.lvBluetoothDevices);

        //Progress Dialog.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle("Bluetooth Device");
        mProgressDialog.setMessage("Scanning Bluetooth Devices...");
        mProgressDialog.setCancelable(false);

        // Null on hardware without Bluetooth; findBlueToothDevices checks for that case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Needs no_record, so the findViewById calls above must run first.
        CheckBlueToothState();

        // The transaction goes on the back stack so Back returns to this screen. The bottom
        // navigation selection is then set to match the new fragment.
        btnPairedDevice.setOnClickListener(view -> {
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flFragment, new PairedDeviceMapFragment());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            mActivity.bottomNavigationView.setSelectedItemId(R.id.action_paired);
        });

        // findBlueToothDevices works as a toggle: a tap during a scan cancels it.
        btnSearchDevice.setOnClickListener(view -> {
            if (Utility.isBluetoothOn(mActivity)) {
                findBlueToothDevices();
            }
        });

        // Rows appear only after notifyDataSetChanged in the discovery-finished handler;
        // ACTION_FOUND adds to the list without refreshing the view.
        mBtDeviceAdapter = new BTDeviceAdapter(mActivity, btdevice_array_list);

        lvBluetoothDevices.setAdapter(mBtDeviceAdapter);

        lvBluetoothDevices.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // The position indexes listBT rather than the adapter's data. An out-of-range
                // index lands in the catch below.
                BluetoothDevice btdevice = listBT.get(position);

                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
                    return;
                }

                //if already paired then save the device
                if (btdevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(mActivity, "Paired with " + btdevice.getName(), Toast.LENGTH_LONG).show();
                    SaveDevice(btdevice);
                } else {
                    mProgressDialog.setTitle("Bluetooth Device");
                    mProgressDialog.setMessage("Pairing Devices...");
                    mProgressDialog.show();

                    //call pair function if not paired
                    if (pairDevice(listBT.get(position))) {
                        Logger.d(TAG, "device is paired");
                    } else {
                        // A refused request sends no bond broadcast, so the dialog is closed here.
                        mProgressDialog.dismiss();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Opens the activity's navigation drawer from the start edge.
        btnMenu.setOnClickListener(view -> mActivity.drawer.openDrawer(GravityCompat.START));

        // Shows the paired-device button only when the database holds a row with a non-blank
        // address.
        getPairedDeviceInfo();

        // Registered on the activity rather than the fragment, so onDestroyView must unregister
        // it.
        mActivity.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // getDeviceLocation below checks locationPermissionGranted, which getLocationPermission
        // or the permission result callback sets.
        getLocationPermission();

        // Paired with the unregisterReceiver call in onDestroyView.
        this.RegisterBluetoothReceiver();

        getDeviceLocation();

        return rootView;
    }

    /**
     * Preconditions are checked in order: GPS must be on (otherwise an alert is shown), and
     * BLUETOOTH_SCAN must be granted (otherwise the method returns silently). A null adapter gets
     * a no-Bluetooth alert.
     */
    public void findBlueToothDevices(){
        if(!Utility.checkGPS(mActivity)){
            Utility.alertNoGPS(mActivity);
            return;
        }

        Logger.d("bluetoothReceiver", "findBlueToothDevices");

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //A null adapter means the device does not support bluetooth
        if (mBluetoothAdapter != null) {
            // Cancelling makes the system send ACTION_DISCOVERY_FINISHED, so the receiver
            // dismisses the dialog and shows what was found so far.
            if (mBluetoothAdapter.isDiscovering()) {
                // Bluetooth is already in discovery mode, so cancel it
                mBluetoothAdapter.cancelDiscovery();
            } else {
                // Both lists are cleared together so that their indexes stay aligned for the new
                // scan.
                btdevice_array_list.clear();
                listBT.clear();

                mBluetoothAdapter.startDiscovery();
            }
        } else {
            Utility.alert(mActivity, getString(R.string.no_bluetooth));
        }
    }

    @Override
    public void onResume() {
        // Location callbacks are delivered on the handler thread's looper, so they run off the
        // main thread.
        super.onResume();

        if (null == mLocationHandlerThread) {
            // If locationHandlerThread is null, we need to create it
            mLocationHandlerThread = new HandlerThread("locationHandlerThread");
        }
        // getLooper waits until the started thread has prepared its looper, so it must come after
        // start.
        mLocationHandlerThread.start();

        // Get the Looper for the handler thread
        mLocationHandlerLooper = mLocationHandlerThread.getLooper();

        this.startLocationUpdates();
    }

    @Override
    public void onPause() {
        try {
            // Updates are removed before the thread quits, so no callback is queued on a dead
            // looper. A SecurityException is ignored.
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException e) {}

        mLocationHandlerLooper = null;
        // quitSafely lets messages already due be handled before the looper stops.
        mLocationHandlerThread.quitSafely();
        mLocationHandlerThread = null;

        super.onPause();
    }

    /**
     * Listens for device-found, discovery-started and discovery-finished; onDestroyView
     * unregisters it.
     */
    public void RegisterBluetoothReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mActivity.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. The runOnUiThread calls
     * therefore execute immediately.
     */
    final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                mActivity.runOnUiThread(() -> {
                    Logger.d("bluetoothReceiver", "ACTION_DISCOVERY_STARTED");
                    if(!mProgressDialog.isShowing()){
                        mProgressDialog.show();
                    }
                });
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                mActivity.runOnUiThread(() -> {
                    Logger.d("bluetoothReceiver", "ACTION_DISCOVERY_FINISHED");
                    if(mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }

                    // no_record is shown only when the scan found nothing, for example after a
                    // cancelled scan that had no results yet.
                    if (btdevice_array_list.size() > 0) {
                        no_record.setVisibility(View.GONE);
                    } else {
                        no_record.setVisibility(View.VISIBLE);
                    }
                    mBtDeviceAdapter.SetBTDeviceData(btdevice_array_list);
                    mBtDeviceAdapter.notifyDataSetChanged();
                });

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //Finding devices
                Logger.d("bluetoothReceiver", "ACTION_FOUND");

                //getting the BluetoothDevice from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                //don't want to add duplicate devices to the list
                if (device != null) {
                    // BluetoothDevice equality compares hardware addresses, so a device reported
                    // several times during one scan is added once.
                    if (!listBT.contains(device)) {
                        Logger.d("bluetoothReceiver", "not contains " + device.getAddress());

                        //add new device to list
                        listBT.add(device);

                        //Adding new device to ArrayList
                        String add = (device.getAddress() != null) ? device.getAddress().trim() : "";
                        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                            Toast.makeText(mActivity, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String name = (device.getName() != null) ? device.getName().trim() : "";
                        // The bond state is stored as the text of its int constant; for example
                        // BOND_NONE (10) becomes "10" and BOND_BONDED (12) becomes "12".
                        BTDevice btdevice = new BTDevice(add, name, device.getBondState() + "");
                        btdevice_array_list.add(btdevice);
                    } else {
                        Logger.d("bluetoothReceiver", "contains " + device.getAddress());
                    }
                }
            }
        }
    };

    /**
     * Acts only on transitions out of BOND_BONDING: to BONDED it reports and saves, and to NONE it
     * reports failure. Other transitions, such as BONDED to NONE when unpairing, are ignored. A
     * missing extra defaults to ERROR, which matches neither branch.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (bondState == BluetoothDevice.BOND_BONDED && prevBondState == BluetoothDevice.BOND_BONDING) {

                    if (device != null) {
                        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                            Toast.makeText(mActivity, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The name is preferred; a null or empty name falls back to the address.
                        if (device.getName() != null) {
                            if (!device.getName().isEmpty()) {
                                Toast.makeText(mActivity, "Paired with " + device.getName(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mActivity, "Paired with " + device.getAddress(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "Paired with " + device.getAddress(), Toast.LENGTH_LONG).show();
                        }
                        SaveDevice(device);
                    }
                    // Dismissed even when the intent carries no device, so the pairing dialog does
                    // not stay open.
                    mProgressDialog.dismiss();
                } else if (bondState == BluetoothDevice.BOND_NONE && prevBondState == BluetoothDevice.BOND_BONDING) {
                    // Failure toasts follow the same name-then-address fallback as the success
                    // branch.
                    if (device != null) {
                        if (device.getName() != null) {
                            if (!device.getName().isEmpty()) {
                                Toast.makeText(mActivity, "Unable to connect with " + device.getName(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mActivity, "Unable to connect with " + device.getAddress(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mActivity, "Unable to connect with " + device.getAddress(), Toast.LENGTH_LONG).show();
                        }
                    }
                    mProgressDialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Both receivers were registered on the activity in onCreateView and are released here.
        mActivity.unregisterReceiver(bluetoothReceiver);
        mActivity.unregisterReceiver(mPairReceiver);

        // Also removes the callback already removed in onPause; removing a callback that is not
        // registered is harmless.
        this.stopLocationUpdates();
    }

    /**
     * Returns false when BLUETOOTH_CONNECT is missing or createBond throws. True means bonding has
     * begun, not that it finished.
     */
    private boolean pairDevice(BluetoothDevice btDevice) {
        try {
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(mActivity, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
                return false;
            }
            return btDevice.createBond();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first row of the cursor is checked. A blank ip_address value hides the button just
     * as an empty or null cursor does, and the cursor is closed in every case.
     */
    public void getPairedDeviceInfo() {
        Cursor mCursor = dbManager.FetchPairedDevice();

        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToPosition(0);


            String value = mCursor.getString(mCursor.getColumnIndexOrThrow("ip_address"));
            if (!value.trim().equals("")) {
                //manage show or hide paired device button
                btnPairedDevice.setVisibility(View.VISIBLE);

            } else
                btnPairedDevice.setVisibility(View.GONE);

        } else {
            //manage show or hide paired device button
            btnPairedDevice.setVisibility(View.GONE);
        }


        if (mCursor != null)
            mCursor.close();
    }

    /**
     * The immediate path needs both fine and coarse permission. Otherwise the system request is
     * launched and its callback takes over, which accepts either one.
     */
    private void getLocationPermission() {

        if (PermissionManager.hasAccessFineLocationPermissions(mActivity)
                && PermissionManager.hasAccessCoarseLocationPermissions(mActivity)) {
            locationPermissionGranted = true;
            findBlueToothDevices();

            return;
        }

        enableBtPermissionResultLauncher.launch(PermissionManager.PERMISSION_LOCATION);
    }

    /**
     * getLastLocation returns the cached fix, and its result can be null, which clears
     * lastKnownLocation. The listener is bound to the activity, so it is dropped if the activity
     * stops first.
     */
    @SuppressLint("MissingPermission")
    private void getDeviceLocation() {
        try {
            if (locationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(mActivity, task -> {

                    if (task.isSuccessful()) {
                        // Set the lastKnownLocation object to the current device location.
                        lastKnownLocation = task.getResult();
                    }
                });
            }
        } catch (SecurityException e) {
            Logger.e("Exception: %s", e.toString());
        }
    }

    @SuppressLint("MissingPermission") // If you use this, lint will not warn about missing permissions.
    private void startLocationUpdates() {
        // Either location permission is enough to request updates.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission has been granted, so this app cannot request updates.
            return;
        }

        // A new request is built from the stored builder each time updates start.
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest.build(), mLocationCallback, mLocationHandlerLooper);
    }

    private void stopLocationUpdates() {
        // Null checks let this run safely even if onCreate has not set up the client or the
        // callback.
        if (mFusedLocationProviderClient != null) {
            if (mLocationCallback != null) {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    // region SaveDevice
    private void SaveDevice( BluetoothDevice btDevice){
        // The geocoder may block on network I/O, so the location is looked up on its own thread
        // and the save is handed back to the main thread.
        new Thread(() -> {
            // region Fetch Location
            String address = "Unknown";
            String lat = "";
            String lng = "";
            // Worked case: with no fix yet, lat and lng stay "" and the address stays "Unknown".
            // With a fix, only the first of at most one geocoder result is used, and an
            // IOException leaves the address as "Unknown".
            if(lastKnownLocation != null){
                lat = String.valueOf(lastKnownLocation.getLatitude());
                lng = String.valueOf(lastKnownLocation.getLongitude());
                Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());

                try {
                    List<Address> addresses = geocoder.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1); // 1 default Max result

                    if (addresses != null && addresses.size() > 0) {
                        Address addr = addresses.get(0);

                        if (addr != null) {
                            address = addr.getAddressLine(0);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }//endregion
            // Copies are needed because lambdas can capture only effectively final locals.
            String finalLatitude = lat;
            String finalLongitude = lng;
            String finalAddress = address;
            mActivity.runOnUiThread(() -> {
                // The permission is checked here because getName requires BLUETOOTH_CONNECT.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mActivity, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The paired device button is refreshed only when the database reports the save succeeded.
                // A nameless device is saved with an empty name, as the scan list shows it.
                String name = (btDevice.getName() != null) ? btDevice.getName() : "";
                if(dbManager.AddUpdateDevice(name, finalLatitude, finalLongitude, btDevice.getAddress(), 1, finalAddress)){
                    getPairedDeviceInfo();
                }
            });
        }, "SaveDevice").start();
    }
    // endregion

    private void showAlertDialog(String titleName, String mesageString) {
        // A non-cancelable dialog using the app theme with no title bar; the only way out is the
        // OK button.
        final Dialog dialog = new Dialog(mActivity, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.my_alert_dialog_layout);
        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView btnOK = dialog.findViewById(R.id.btnOK);

        tvMessage.setText(mesageString);
        tvTitle.setText(titleName);

        // Dismisses the dialog, then asks the system to enable Bluetooth. The answer comes back
        // through enableBtResultLauncher.
        btnOK.setOnClickListener(v -> {
            dialog.dismiss();

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtResultLauncher.launch(enableBtIntent);
        });

        dialog.show();
    }

    /**
     * Has three outcomes: with no Bluetooth available, the empty-list text is shown; with
     * Bluetooth disabled, the enable prompt is shown; with Bluetooth enabled, the empty-list text
     * is shown until a scan fills the list.
     */
    private void CheckBlueToothState(){
        if(!Utility.isBluetoothAvailable(mActivity)){
            no_record.setVisibility(View.VISIBLE);
        }
        else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(!bluetoothAdapter.isEnabled()) {
                showAlertDialog(mActivity.getResources().getString(R.string.bluetooth_disabled), mActivity.getResources().getString(R.string.enable_bluetooth));
            }
            else {
                no_record.setVisibility(View.VISIBLE);
            }
        }
    }
}
