/*
 * Background WorkManager job that checks whether the Bluetooth device stored as connected in the
 * database can be reached and, if so, records the phone's position and street address for that
 * device. doWork starts location tracking, reads the device address and row id from the first
 * database row, then either probes the device through connect or restarts a disabled adapter.
 * connectBLE works through a fixed sequence of socket strategies until one connects. A connected
 * socket, or certain connection errors recognised by CheckErrorMsg, lead to SaveGPSLocation.
 * Location fields are filled asynchronously by fused-provider callbacks and read when a save
 * happens.
 */
package com.gk.blfinder.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gk.blfinder.database.DBManager;
import com.gk.blfinder.logger.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CheckDeviceConnectivityWorker extends Worker {

    private static final String TAG = "CheckDeviceServiceWorker";

    private final Context mContext;
    private final DBManager dbManager;
    /**
     * Most recent fix from either the one-shot last-location query or the update callback; null
     * until one of them delivers, and used only as a fallback when the fresh query made at save
     * time returns nothing.
     */
    private Location lastLocation;
    /**
     * Row id read in doWork; SaveLocation writes the position against it, and it stays 0 when no
     * device row was found.
     */
    private long deviceID;
    private final FusedLocationProviderClient mFusedLocationClient;
    /**
     * Kept as a builder; startLocationUpdates builds the request each time it registers the
     * callback.
     */
    private final LocationRequest.Builder locationRequest;
    private final LocationCallback mLocationCallback;

    private BluetoothSocket mBluetoothSocket;
    /**
     * Guards isRestartingBluetooth, so that only one caller at a time runs the disable and enable
     * sequence in restartBluetooth.
     */
    private final Object bluetoothRestartLock = new Object();
    private boolean isRestartingBluetooth = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared by connectUsingHack and connectUsingHack2: after the first NoSuchMethodException from
     * either one, every later attempt of both kinds returns null at once for the life of this
     * worker.
     */
    private boolean noSuchMethod;
    /**
     * Bluetooth hardware address of the target, upper-cased in doWork; null or empty means no
     * connection is tried.
     */
    private String address = null;

    public CheckDeviceConnectivityWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mBluetoothSocket = null;
        this.mContext = context;
        dbManager = new DBManager();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Asks for a fix every 1000 ms, capped at 1000 deliveries, so the callback keeps
        // refreshing lastLocation while the work runs.
        locationRequest = new LocationRequest.Builder(1000);
        locationRequest.setIntervalMillis(1000);
        locationRequest.setMaxUpdates(1000);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Each iteration overwrites the field, so only the last location in a batch
                // survives.
                for (Location location : locationResult.getLocations()) {
                    lastLocation=location;
                }
            }
        };
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Both location calls only start asynchronous work; their results reach lastLocation
            // later on the main thread, while this method continues on the worker thread.
            getLastLocation();
            startLocationUpdates();
            // Only the first row is used, and its ip_address column is read as the device's
            // Bluetooth address.
            Cursor cursor = dbManager.GetConnectedDevice();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                // Upper-cased because BluetoothAdapter.getRemoteDevice rejects addresses with
                // lower-case hex digits.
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
                    // A disabled adapter is restarted and awaited, but no connection attempt
                    // follows in this run.
                    restartBluetooth(true);
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "Failed to close socket. " + e);
            // Unchecked failures, such as an address that getRemoteDevice rejects, end the work as
            // failed; a device that cannot be reached does not, because connect catches the
            // IOException from connectBLE.
            return Result.failure();
        } finally {
            // Runs on both outcomes so the location callback does not stay registered after the
            // work returns.
            stopLocationUpdates();
        }
        return Result.success();
    }

    /**
     * Probes the device once: the socket is opened only to learn whether the device answers, and
     * the finally block closes it in every outcome, including success. Nothing is done when
     * BLUETOOTH_SCAN is not granted.
     */
    public void connect() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            try {
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
                // Discovery is cancelled first because an active scan slows down connection
                // attempts.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                mBluetoothSocket = connectBLE(bluetoothDevice);
                if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
                    // A connected socket counts as proof that the device is nearby; the save
                    // itself finishes later in a location listener.
                    SaveGPSLocation();
                }
            } catch (IOException ioException) {
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Also failed to close socket. " + e);
                }
            } finally {
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Failed to close socket. " + e);
                }
            }
        }
    }


    /**
     * Queries the fused provider for its last-known position and saves it, falling back to
     * lastLocation when the provider returns null; if both are null nothing is saved. Without all
     * three location permissions the call does nothing.
     */
    private void SaveGPSLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The success listener runs later, so the caller returns before any save happens.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    SaveLocation(location);
                } else if (lastLocation != null) {
                    SaveLocation(lastLocation);
                }
            });
        }
    }

    /**
     * Tries ten attempts in a fixed order and returns the first non-null socket: reflective
     * createRfcommSocket on channels 1 to 3, secure then insecure service-record sockets using the
     * device's advertised UUID, the same two with the fixed default UUID, then reflective
     * createInsecureRfcommSocket on channels 1 to 3. When the device advertises no UUID, the two
     * service-record passes use the same default UUID. If every attempt yields null it throws
     * IOException.
     */
    public BluetoothSocket connectBLE(BluetoothDevice device) throws IOException {
        // Try Connect by RFCOMM channel
        int triesCount = 3;
        BluetoothSocket socket;

        for (int i = 1; i <= triesCount; i++) {
            socket = connectUsingHack(device, i);
            if (socket != null) {
                return socket;
            }
        }

        // Try Connect Normally
        socket = connectNormally(device, false);
        if (socket != null) {
            return socket;
        }

        socket = connectInsecureRfcommSocket(device, false);
        if (socket != null) {
            return socket;
        }

        socket = connectNormally(device, true);
        if (socket != null) {
            return socket;
        }

        socket = connectInsecureRfcommSocket(device, true);
        if (socket != null) {
            return socket;
        }

        // Fall back to insecure RFCOMM channel sockets
        for (int i = 1; i <= triesCount; i++) {
            socket = connectUsingHack2(device, i);
            if (socket != null) {
                return socket;
            }
        }

        throw new IOException();
    }

    /**
     * Opens a secure RFCOMM socket to a service record and returns it connected, or null. With
     * doNotUseUUID false, the first UUID the device reports replaces the default. When creating or
     * connecting throws IOException, the same factory method is looked up and invoked again
     * through reflection with the same UUID. Any other exception in the first attempt returns null
     * with no reflective retry, and so does a missing BLUETOOTH_CONNECT permission.
     */
    private BluetoothSocket connectNormally(BluetoothDevice device, boolean doNotUseUUID) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            BluetoothSocket socket = null;
            UUID uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();
            Method m = null;

            try {
                if (!doNotUseUUID) {
                    UUID supportedUuid = getSupportedUuid(device);
                    if (supportedUuid != null) {
                        uuid = supportedUuid;
                    }
                }
                socket = device.createRfcommSocketToServiceRecord(uuid);
                try {
                    if (!socket.isConnected()) {
                        socket.connect();
                    }
                    return socket;
                } catch (IOException e) {
                    // Close the failed socket, then continue and return
                    close(socket);
                }
            } catch (IOException e) {
                // Continue with reflection
            } catch (Exception e) {
                return null;
            }

            try {
                m = device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class);
            } catch (NoSuchMethodException e) {
                //Continue and return
            }

            if (m != null) {
                try {
                    socket = (BluetoothSocket) m.invoke(device, uuid);
                    if (socket != null && !socket.isConnected()) {
                        socket.connect();
                    }
                    return socket;
                } catch (IOException e) {
                    close(socket);
                    // Some connection errors still count as the device being present, so the
                    // message is inspected before null is returned.
                    CheckErrorMsg(e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Same flow as connectNormally but with an insecure socket, which needs no pairing
     * authentication. It is gated on BLUETOOTH_SCAN rather than BLUETOOTH_CONNECT, and an
     * unexpected exception in the reflective attempt returns null instead of printing a stack
     * trace.
     */
    private BluetoothSocket connectInsecureRfcommSocket(BluetoothDevice device, boolean doNotUseUUID) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            BluetoothSocket socket = null;
            UUID uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();
            Method m = null;

            try {
                if (!doNotUseUUID) {
                    UUID supportedUuid = getSupportedUuid(device);
                    if (supportedUuid != null) {
                        uuid = supportedUuid;
                    }
                }
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                try {
                    if (!socket.isConnected()) {
                        socket.connect();
                    }
                    return socket;
                } catch (IOException e) {
                    // Close the failed socket, then continue and return
                    close(socket);
                }
            } catch (IOException e) {
                // Continue with reflection
            } catch (Exception e) {
                return null;
            }

            try {
                m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            } catch (NoSuchMethodException e) {
                //Continue and return
            }

            if (m != null) {
                try {
                    socket = (BluetoothSocket) m.invoke(device, uuid);
                    if (socket != null && !socket.isConnected()) {
                        socket.connect();
                    }
                    return socket;
                } catch (IOException e) {
                    close(socket);
                    CheckErrorMsg(e);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Connects an insecure RFCOMM socket straight to the given channel number through the hidden
     * createInsecureRfcommSocket method, with no service-record lookup. It returns the connected
     * socket, or null on a connect failure, a missing method, any other exception or a missing
     * permission.
     */
    private BluetoothSocket connectUsingHack2(BluetoothDevice device, int channel) {
        BluetoothSocket socket = null;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (noSuchMethod)
                    return null;

                try {
                    Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(device, channel);
                    if (socket != null && !socket.isConnected()) {
                        socket.connect();
                    }
                } catch (NoSuchMethodException e) {
                    noSuchMethod = true;
                } catch (IOException e) {
                    close(socket);
                    // A failed connect may still lead to a location save or a Bluetooth restart,
                    // depending on the error message.
                    CheckErrorMsg(e);
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return socket;
    }

    /**
     * Secure counterpart of connectUsingHack2, using the hidden createRfcommSocket method. It runs
     * first in connectBLE, so if this method is missing, the later insecure channel attempts also
     * return null at once.
     */
    private BluetoothSocket connectUsingHack(BluetoothDevice device, int channel) {
        BluetoothSocket socket = null;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (noSuchMethod)
                    return null;

                try {
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    // The caller's loop tries channels 1, 2 and 3.
                    socket = (BluetoothSocket) m.invoke(device, channel);
                    if (socket != null && !socket.isConnected()) {
                        socket.connect();
                    }
                } catch (NoSuchMethodException e) {
                    noSuchMethod = true;
                } catch (IOException e) {
                    close(socket);
                    CheckErrorMsg(e);
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return socket;
    }

    /**
     * Seeds lastLocation from the provider's cached fix so that a value can exist before the first
     * update arrives. It needs all three location permissions, and a failed or empty result only
     * logs a warning.
     */
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    lastLocation = task.getResult();
                } else {
                    Logger.w(TAG, "getLastLocation:exception" + task.getException());
                }
            });
        }
    }

    private void startLocationUpdates() {
        // Returns early only when none of the three permissions is granted; with any one granted,
        // the request is registered.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates are delivered on the main looper, so the callback runs on the main thread, not
        // on the worker thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest.build(), mLocationCallback, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        // Called from doWork's finally block, from onStopped and from SaveLocation, so it can run
        // several times in one run.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onStopped() {
        // WorkManager calls this when the work is cancelled or its constraints stop holding;
        // removing the callback keeps updates from outliving the worker.
        stopLocationUpdates();
        super.onStopped();
    }

    /**
     * Reverse-geocodes the position to the first address line, keeping "Unknown" when the geocoder
     * throws IOException or finds no match. It then stores latitude, longitude and that name as
     * strings for deviceID. It is reached from location success listeners, so the blocking
     * geocoder call runs on the main thread.
     */
    private void SaveLocation(Location location) {
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        String addressName = "Unknown";
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address != null) {
                    addressName = address.getAddressLine(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dbManager.setDeviceLocation(deviceID, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), addressName);
        // Once a position is stored, further updates are not needed.
        stopLocationUpdates();
    }

    /**
     * Best-effort close after a failed attempt; a close error is swallowed so that the next
     * strategy can still run.
     */
    private void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            /*** ignore **/
        }
    }

    /**
     * Returns the first service UUID from the device's cached list, or null when the list is null
     * or empty, when reflection fails on old platforms, or when BLUETOOTH_SCAN is missing.
     */
    public UUID getSupportedUuid(BluetoothDevice device) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            ParcelUuid[] uuids;
            if (getApiVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                uuids = device.getUuids();
                // fetchUuidsWithSdp only starts an asynchronous refresh; this call has already
                // read the cached list and does not see the refreshed one.
                device.fetchUuidsWithSdp();
            } else {
                // Older platforms: call getUuids() via reflection
                final Class<?> btClass;
                try {
                    btClass = Class.forName("android.bluetooth.BluetoothDevice");

                    Method method = btClass.getMethod("getUuids");
                    uuids = (ParcelUuid[]) method.invoke(device);
                } catch (Exception e) {
                    Logger.e("BluetoothConnector", "Activation of getUuids() via reflection failed: " + e);
                    uuids = null;
                }
            }

            if (uuids == null || uuids.length == 0) {
                return null;
            }
            return uuids[0].getUuid();
        }
        return null;
    }

    public int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Will cancel the Bluetooth discovery (if we are still discovering) and tries to restart
     * Bluetooth.
     */
    public void restartBluetooth(boolean waitForEnabled) {
        // Blocks the calling thread in 500 ms polling loops plus a final one-second pause, so a
        // call from doWork or from a failed connection holds up the worker until the adapter is
        // back.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The flag is checked and set under the lock, so a second caller that arrives during a
            // restart skips the disable and enable steps.
            synchronized (bluetoothRestartLock) {
                if (!isRestartingBluetooth) {
                    Logger.i(TAG, "Restarting Bluetooth...");
                    isRestartingBluetooth = true; // prevent other Threads from restarting as well
                    if (adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }

                    // From Android 13 apps may not switch the adapter: disable() and enable()
                    // then return false and nothing is awaited.
                    boolean disabling = adapter.disable();
                    // Polls every 500 ms until the adapter reports disabled; the loop is skipped
                    // entirely when disable() returns false.
                    while (disabling && adapter.isEnabled()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Logger.w(TAG, "Sleep interrupted" + e);
                        }
                    }
                    // The flag now holds the result of enable(), so the waiting block below runs
                    // only when enabling has started.
                    isRestartingBluetooth = adapter.enable();
                }
            }
            if (waitForEnabled && isRestartingBluetooth) {
                // Polls every 500 ms, with no upper limit, until the adapter reports enabled.
                while (!adapter.isEnabled()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "Sleep interrupted" + e);
                    }
                }

                // The flag is cleared on the waitForEnabled path, or at once when enable() is
                // refused. A call with false leaves it set, and later calls will not restart the
                // adapter again.
                synchronized (bluetoothRestartLock) {
                    if (isRestartingBluetooth) {
                        isRestartingBluetooth = false;
                        Logger.i(TAG, "Bluetooth restarted");
                    }
                }
                try {
                    // give Bluetooth some more time to fully initialise
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Sleep interrupted" + e);
                }
            }
        }
    }

    /**
     * Classifies a failed connection by its exact message, ignoring case. A busy resource or a
     * refused connection means the device answered, so the position is saved just as on success.
     * The read-failed message triggers a blocking Bluetooth restart. Any other message, or a null
     * one, is ignored. connectBLE moves on to its next attempt afterwards, so one run can request
     * several saves.
     */
    private void CheckErrorMsg(IOException ex) {
        if (ex.getMessage() != null && ex.getMessage().equalsIgnoreCase("Device or resource busy")) {
            SaveGPSLocation();
        } else if (ex.getMessage() != null && ex.getMessage().equalsIgnoreCase("Connection refused")) {
            SaveGPSLocation();
        } else if (ex.getMessage() != null && ex.getMessage().equalsIgnoreCase("read failed, socket might closed or timeout, read ret: -1")) {
            Logger.e(TAG, "Bluetooth bug encountered while connecting, restart required " + ex);
            restartBluetooth(true);
        }
    }
}
