/*
 * Handles the update-location broadcast by starting a connectivity check for the stored connected
 * device. It does this only when the session reports the app as enabled and the first database row
 * has a non-empty address. From Android 12 (S) the check is queued as one-time work, from O it
 * starts the service in the foreground, and on older versions it starts the service plainly.
 */
package com.gk.blfinder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.gk.blfinder.BluetoothDeviceFinderSession;
import com.gk.blfinder.database.DBManager;

public class CheckDeviceConnectivityReceiver extends BroadcastReceiver {
    /**
     * Any broadcast whose action differs from this string is ignored.
     */
    public static final String ACTION_UPDATE_LOCATION = "com.gk.blfinder.service.UpdateLocation";

    @Override
    public void onReceive(Context context, Intent intent) {


        try {
            if (intent.getAction() != null) {

                if (intent.getAction().equals(ACTION_UPDATE_LOCATION)) {

                    BluetoothDeviceFinderSession bluetoothDeviceFinderSession = new BluetoothDeviceFinderSession(context);

                    if (bluetoothDeviceFinderSession.getIsAppEnabled()) {
                        DBManager db = new DBManager();
                        Cursor cursor = db.GetConnectedDevice();

                        if (cursor != null && cursor.getCount() > 0) {
                            // Only the first row is read, even when several devices are stored.
                            cursor.moveToPosition(0);
                            String address = cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));

                            // An empty address ends the handling here without scheduling anything.
                            if (!address.equalsIgnoreCase("")) {
                                // Each branch starts the check for this single broadcast; the work
                                // is tagged so it can be found or cancelled by that tag.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(CheckDeviceConnectivityWorker.class)
                                            .addTag("CheckDeviceConnectivityWorker")
                                            .build();
                                    WorkManager.getInstance(context).enqueue(worker);
                                }
                                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent intentCheckDeviceConnectivityService = new Intent(context, CheckDeviceConnectivityService.class);
                                    context.startForegroundService(intentCheckDeviceConnectivityService);
                                }
                                else {
                                    Intent intentCheckDeviceConnectivityService = new Intent(context, CheckDeviceConnectivityService.class);
                                    context.startService(intentCheckDeviceConnectivityService);
                                }
                            }
                        }
                        // This runs whether or not the count check passed, so an empty cursor is
                        // also released.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }catch (NullPointerException e)
        {
            // A null action result, a null address or any other NullPointerException is only
            // printed, and the broadcast ends without starting anything.
            e.printStackTrace();
        }
    }
}
