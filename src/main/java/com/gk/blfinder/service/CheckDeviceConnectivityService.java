/*
 * Checks whether the stored connected Bluetooth device is reachable and, if so, records where the
 * phone is. onHandleIntent runs on the worker thread: it reads the device's address and id from
 * the database and tries a chain of RFCOMM socket strategies. When a socket connects, or when one
 * of certain connection errors occurs, it saves a location fix and a reverse-geocoded address line
 * for that device. Alongside, onStart seeds lastLocation and requests 1-second location updates,
 * which serve as the fallback when no fused last location exists; onDestroy removes them. From
 * Android O the service also runs in the foreground with its own notification channel.
 */
package com.gk.blfinder.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.gk.blfinder.R;
import com.gk.blfinder.database.DBManager;
import com.gk.blfinder.logger.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CheckDeviceConnectivityService extends IntentService {

    private static final String TAG = "CheckDeviceService";
    private DBManager dbManager;
    /**
     * Set from the first database row in onHandleIntent; connection is attempted only when it is
     * non-null and non-empty.
     */
    private String address = null;
    /**
     * Guards isRestartingBluetooth so that only one caller disables and re-enables the adapter at
     * a time.
     */
    private final Object bluetoothRestartLock = new Object();
    private boolean isRestartingBluetooth = false;
    /**
     * Row _id of the device whose location SaveLocation writes.
     */
    private long deviceID;
    /**
     * Socket returned by connectBLE; connect() closes it in every case, so it is never kept open
     * after the check.
     */
    private BluetoothSocket mBluetoothSocket = null;
    private BluetoothAdapter mBluetoothAdapter;
    private LocationRequest.Builder locationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Newest fix seen from getLastLocation or the update callback; written on the main thread and
     * read by SaveGPSLocation's listener.
     */
    private Location lastLocation;

    public CheckDeviceConnectivityService() {
        super("CheckDeviceConnectivityServiceNew");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // super.onStart queues the intent for onHandleIntent; the location calls after it run on
        // the main thread for every start request.
        super.onStart(intent, startId);

        getLastLocation();
        startLocationUpdates();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dbManager = new DBManager();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The builder's interval and setIntervalMillis are both 1000 ms, and at most 1000 updates
        // are delivered, which at one per second is about 1000 s of updates per request.
        locationRequest = new LocationRequest.Builder(1000);
        locationRequest.setIntervalMillis(1000);
        locationRequest.setMaxUpdates(1000);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Only the last location in each batch remains in lastLocation.
                for (Location location : locationResult.getLocations()) {
                    lastLocation = location;
                }
            }
        };

        // The channel and the startForeground call are needed because the receiver starts this
        // service with startForegroundService on O and later.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = new NotificationChannel(
                    "BluetoothLocationFinder", "BluetoothLocationFinder", NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BluetoothLocationFinder");
            builder.setColor(ContextCompat.getColor(this, R.color.colorBack));
            builder.setSmallIcon(R.drawable.ic_bluetooth);
            builder.setAutoCancel(true);
            builder.setContentTitle("BluetoothLocationFinder");
            builder.setContentText("Updating Location..");
            builder.setSound(null);
            builder.setCategory(Notification.CATEGORY_SERVICE);

            startForeground(3042021, builder.build());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            // The same first-row rule as the receiver applies; the address is upper-cased because
            // getRemoteDevice accepts only upper-case hex addresses.
            Cursor cursor = dbManager.GetConnectedDevice();

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                address = cursor.getString(cursor.getColumnIndexOrThrow("ip_address")).toUpperCase();
                deviceID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            if (cursor != null) {
                cursor.close();
            }

            if (address != null && !address.isEmpty()) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    connect();
                } else if (mBluetoothAdapter != null) {
                    // A present but disabled adapter is restarted, and restartBluetooth(true)
                    // blocks this worker thread until it is enabled; no connection is tried
                    // afterwards in this call.
                    restartBluetooth(true);
                }
            }

        } catch (Exception e) {
            // Any failure, including an invalid address rejected by getRemoteDevice, is only
            // printed.
            e.printStackTrace();
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("MissingPermission")
    public void connect() {

        // Nothing is attempted unless BLUETOOTH_SCAN is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            try {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                    // Discovery is cancelled first because an ongoing discovery slows down
                    // connection attempts.
                    mBluetoothAdapter.cancelDiscovery();
                }

                // connectBLE either returns a socket or throws IOException once every strategy has
                // failed.
                mBluetoothSocket = connectBLE(device);

                if (mBluetoothSocket != null) {
                    // A connected socket is taken as proof that the device is in range, so its
                    // location is saved; the fix is fetched asynchronously and may arrive after
                    // the socket is closed.
                    if (mBluetoothSocket.isConnected()) {
                        SaveGPSLocation();
                    }
                }
            } catch (IOException e) {
                // Close socket, appropriate connection failed
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                } catch (IOException e2) {
                    Logger.e(TAG, "Also failed to close socket. " + e2);
                }
            } finally {
                // The socket only serves as a presence test, so it is closed whether the
                // connection succeeded or failed.
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                } catch (IOException e2) {
                    Logger.e(TAG, "Failed to close socket. " + e2);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void SaveGPSLocation() {
        // All three location permissions must be granted; otherwise nothing is saved.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // If the fused last location is null, the tracked lastLocation is used; if
                        // both are null, no row is written.
                        if (location != null) {
                            SaveLocation(location);
                        } else {
                            if (lastLocation != null) {
                                SaveLocation(lastLocation);
                            }
                        }
                    });
        }
    }

    /**
     * Tries the strategies in a fixed order and returns the first non-null socket: the reflective
     * secure channels 1 to 3, then secure and insecure sockets using the SDP-reported UUID, then
     * both again with the fixed SPP_UUID, and finally the reflective insecure channels 1 to 3. A
     * failing step may already have saved the location or restarted Bluetooth through
     * CheckErrorMsg, so a location can be stored even when this method throws.
     */
    public BluetoothSocket connectBLE(BluetoothDevice device) throws IOException {

        BluetoothSocket sockFallback = null;

        for (int i = 1; i <= 3; i++) {
            sockFallback = connectUsingHack(device, i);
            if (sockFallback != null) {
                return sockFallback;
            }
        }

        sockFallback = connectNormally(device, false);
        if (sockFallback != null) {
            return sockFallback;
        }

        sockFallback = connectInsecureRfcommSocket(device, false);
        if (sockFallback != null) {
            return sockFallback;
        }

        sockFallback = connectNormally(device, true);
        if (sockFallback != null) {
            return sockFallback;
        }

        sockFallback = connectInsecureRfcommSocket(device, true);
        if (sockFallback != null) {
            return sockFallback;
        }

        for (int i = 1; i <= 3; i++) {
            // If the first loop set noSuchMethod, these attempts return null at once.
            sockFallback = connectUsingHack2(device, i);
            if (sockFallback != null) {
                return sockFallback;
            }
        }

        // The exception carries no message, so it never matches any case in CheckErrorMsg.
        throw new IOException();
    }

    /**
     * Opens a secure socket, first directly and then through the same public method found by
     * reflection. ignoreSdp false uses the device's first known UUID when one exists, while true
     * uses SPP_UUID. Unlike the other strategies, this one is gated on BLUETOOTH_CONNECT.
     */
    private BluetoothSocket connectNormally(BluetoothDevice device, boolean ignoreSdp) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            UUID SPP_UUID = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();

            BluetoothSocket sockFallback = null;
            UUID uuidToTry = SPP_UUID;

            Method m = null;
            try {
                // If the lookup fails, m stays null and only the direct attempt is made.
                m = device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class);
            } catch (NoSuchMethodException e) {
            }

            try {
                if (!ignoreSdp) {
                    UUID uuidToTry2 = getSupportedUuid(device);
                    if (uuidToTry2 != null) {
                        uuidToTry = uuidToTry2;
                    }
                }
                sockFallback = device.createRfcommSocketToServiceRecord(uuidToTry);
                if (sockFallback != null && !sockFallback.isConnected()) {
                    // connect() blocks until the link is up or fails with IOException.
                    sockFallback.connect();
                }
                return sockFallback;
            } catch (IOException ex) {
                // Close the failed socket and fall back to the reflective call below
                close(sockFallback);
            } catch (Exception e) {
                // Any other exception ends this strategy with null and skips the reflective retry.
                return null;
            }

            if (m != null) {
                try {
                    // Only IOException from this second attempt is passed to CheckErrorMsg;
                    // failures of the direct attempt are not.
                    sockFallback = (BluetoothSocket) m.invoke(device, uuidToTry);
                    if (sockFallback != null && !sockFallback.isConnected()) {
                        sockFallback.connect();
                    }
                    return sockFallback;
                } catch (IllegalAccessException e1) {
                } catch (InvocationTargetException e1) {
                } catch (IOException e1) {
                    close(sockFallback);
                    CheckErrorMsg(e1);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Same sequence as connectNormally, but with an insecure RFCOMM socket, which does not require
     * an authenticated link key, and gated on BLUETOOTH_SCAN.
     */
    private BluetoothSocket connectInsecureRfcommSocket(BluetoothDevice device, boolean ignoreSdp) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {

            UUID SPP_UUID = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();

            BluetoothSocket sockFallback = null;
            UUID uuidToTry = SPP_UUID;

            Method m = null;
            try {
                m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);

            } catch (NoSuchMethodException e) {
            }

            try {
                if (!ignoreSdp) {
                    UUID uuidToTry2 = getSupportedUuid(device);
                    if (uuidToTry2 != null) {
                        uuidToTry = uuidToTry2;
                    }
                }
                sockFallback = device.createInsecureRfcommSocketToServiceRecord(uuidToTry);
                if (sockFallback != null && !sockFallback.isConnected()) {
                    sockFallback.connect();
                }
                return sockFallback;
            } catch (IOException ex) {
                // Close the failed socket and fall back to the reflective call below
                close(sockFallback);
            } catch (Exception e) {
                return null;
            }

            if (m != null) {
                try {
                    sockFallback = (BluetoothSocket) m.invoke(device, uuidToTry);
                    if (sockFallback != null && !sockFallback.isConnected()) {
                        sockFallback.connect();
                    }
                    return sockFallback;
                } catch (IllegalAccessException e1) {
                } catch (InvocationTargetException e1) {
                } catch (IOException e1) {
                    close(sockFallback);
                    // Busy or refused errors here can still lead to a saved location.
                    CheckErrorMsg(e1);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    // Set once the hidden RFCOMM channel methods are found to be missing
    private boolean noSuchMethod;

    /**
     * Calls the hidden createInsecureRfcommSocket(int) by reflection with an explicit RFCOMM
     * channel, skipping any UUID lookup. Returns the socket, or null on any failure.
     */
    private BluetoothSocket connectUsingHack2(BluetoothDevice device, int channel) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            if (noSuchMethod) {
                return null;
            }
            BluetoothSocket sock = null;
            try {
                Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);

                // connectBLE supplies channels 1 to 3.
                sock = (BluetoothSocket) m.invoke(device, channel);
                if (sock != null && !sock.isConnected()) {
                    sock.connect();
                }
            } catch (java.lang.NoSuchMethodException e) {
                // The flag is shared with connectUsingHack, so once either lookup fails, both
                // methods return null for the rest of this service object's life.
                noSuchMethod = true;
                return null;
            } catch (IOException e) {
                // The failed socket is closed before its message is checked, so a restart
                // triggered there does not run on an open socket.
                close(sock);
                CheckErrorMsg(e);
                return null;
            } catch (Exception ex) {
                return null;
            }
            return sock;
        }
        return null;
    }

    /**
     * Secure counterpart of connectUsingHack2, using the hidden createRfcommSocket(int) with
     * channels 1 to 3 from connectBLE.
     */
    private BluetoothSocket connectUsingHack(BluetoothDevice device, int channel) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            if (noSuchMethod) {
                return null;
            }
            BluetoothSocket sock = null;
            try {
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);

                sock = (BluetoothSocket) m.invoke(device, channel);
                if (sock != null && !sock.isConnected()) {
                    sock.connect();
                }
            } catch (java.lang.NoSuchMethodException e) {
                noSuchMethod = true;
                return null;
            } catch (IOException e) {
                close(sock);
                CheckErrorMsg(e);
                return null;
            } catch (Exception ex) {
                return null;
            }
            return sock;
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        // Seeds lastLocation before the first update arrives; it needs all three permissions, and
        // failures or a null result are only logged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(
                            task -> {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    lastLocation = task.getResult();
                                } else {
                                    Logger.w(TAG, "getLastLocation:exception" + task.getException());
                                }
                            }
                    );
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Any single one of the three location permissions is enough here, unlike the all-three
        // checks in getLastLocation and SaveGPSLocation.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(
                    locationRequest.build(),
                    mLocationCallback,
                    Looper.getMainLooper()
            );
        }
    }

    private void stopLocationUpdates() {
        // Every request in onStart registered this same callback object, so one removal stops all
        // of them.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService stops itself once its queue is empty, so updates stop when the last queued
        // intent is handled.
        stopLocationUpdates();
    }

    private void SaveLocation(Location location) {
        // Reverse-geocodes one result and stores its first address line. On IOException or an
        // empty result, the name stays "Unknown" and the coordinates are still written.
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        String knownName = "Unknown";
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                // This local Address shadows the address field, which is left untouched.
                Address address = addresses.get(0);
                if (address != null) {
                    knownName = address.getAddressLine(0);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Coordinates are stored as decimal strings; a latitude of 51.5 becomes "51.5". deviceID
        // is the value read by the latest onHandleIntent.
        dbManager.setDeviceLocation(deviceID, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), knownName);
    }

    /**
     * Closes quietly; a null socket or a failing close is ignored.
     */
    private void close(BluetoothSocket sock) {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the first UUID from the device's cached list, or null when BLUETOOTH_SCAN is missing
     * or no UUIDs are known, so callers keep SPP_UUID.
     */
    public UUID getSupportedUuid(BluetoothDevice device) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            ParcelUuid[] uuidCandidates = null;
            if (getApiVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                uuidCandidates = device.getUuids();
                // fetchUuidsWithSdp only starts an asynchronous SDP query whose results are not
                // read here; at most it refreshes the cache for a later call.
                device.fetchUuidsWithSdp();
            } else {
                try {
                    // On versions before ICE_CREAM_SANDWICH_MR1, getUuids is reached by
                    // reflection, and any failure leaves the candidates null.
                    Class<?> btClass = Class.forName("android.bluetooth.BluetoothDevice");
                    Method getUuidsMethod = btClass.getMethod("getUuids");
                    uuidCandidates = (ParcelUuid[]) getUuidsMethod.invoke(device);
                } catch (Exception ex) {
                    Logger.e("BluetoothConnector", "Activation of getUuids() via reflection failed: " + ex);
                }
            }

            if (uuidCandidates == null || uuidCandidates.length == 0) {
                return null;
            }
            return uuidCandidates[0].getUuid();
        }
        return null;
    }

    /**
     * Get the used API version
     */
    public int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Disable Bluetooth and then enable it again.
     *
     * @param wait If true, this function blocks until Bluetooth is enabled again
     */
    public void restartBluetooth(boolean wait) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            // Gated on BLUETOOTH_SCAN; without it the call returns at once without waiting.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The lock lets only one caller do the disable and enable. Callers that find
            // isRestartingBluetooth set skip straight to waiting. The flag is cleared on the wait
            // path, or at once when enable() is refused. After a call with wait=false, later calls
            // skip the restart until a waiting call clears it.
            synchronized (bluetoothRestartLock) {
                if (!isRestartingBluetooth) {
                    Logger.i(TAG, "Restarting Bluetooth...");
                    isRestartingBluetooth = true;

                    // Stop scanning before disabling
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    // From Android 13 apps may not switch the adapter: disable() and enable()
                    // then return false and nothing is awaited.
                    boolean disabling = bluetoothAdapter.disable();

                    // Polls every 500 ms with no upper bound; an interrupt is only logged, and the
                    // loop keeps polling.
                    while (disabling && bluetoothAdapter.isEnabled()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Logger.w(TAG, "Sleep interrupted" + e);
                        }
                    }

                    // The flag takes enable()'s result, so the wait below runs only when the
                    // enable request was accepted.
                    isRestartingBluetooth = bluetoothAdapter.enable();
                }
            }

            // Waits with the same unbounded 500 ms poll, then pauses a fixed 1000 ms, so wait=true
            // blocks for at least 1 s while a restart is under way.
            if (wait && isRestartingBluetooth) {

                // Wait until Bluetooth is back up again
                while (!bluetoothAdapter.isEnabled()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "Sleep interrupted" + e);
                    }
                }

                synchronized (bluetoothRestartLock) {
                    // Re-checked under the lock because another waiting caller may already have
                    // cleared the flag, so only one caller logs the restart.
                    if (isRestartingBluetooth) {
                        isRestartingBluetooth = false;
                        Logger.i(TAG, "Bluetooth restarted");
                    }
                }

                // Pause briefly after the restart
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Sleep interrupted" + e);
                }
            }
        }
    }

    /**
     * Sorts connection errors by their exact message, ignoring case. "Device or resource busy" and
     * "Connection refused" are treated like a successful connection, and the location is saved.
     * The read-failed message restarts Bluetooth and blocks. Any other or null message is ignored.
     * Each matching failure saves the location again, so one check can save it several times.
     */
    private void CheckErrorMsg(IOException e1) {
        if (e1.getMessage() != null && e1.getMessage().equalsIgnoreCase("Device or resource busy")) {
            SaveGPSLocation();
        } else if (e1.getMessage() != null && e1.getMessage().equalsIgnoreCase("Connection refused")) {
            SaveGPSLocation();
        } else {
            if (e1.getMessage() != null && e1.getMessage().equalsIgnoreCase("read failed, socket might closed or timeout, read ret: -1")) {
                Logger.e(TAG, "Bluetooth bug encountered while connecting, restart required " + e1);
                restartBluetooth(true);
            }
        }
    }
}
