/*
 * Keeps a static reference to the running Application. On each process start, it schedules an
 * inexact, repeating wake-up alarm that broadcasts ACTION_UPDATE_LOCATION to
 * CheckDeviceConnectivityReceiver about every fifteen minutes. It also supplies WorkManager's
 * configuration, which is the library default.
 */
package com.gk.blfinder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.gk.blfinder.service.CheckDeviceConnectivityReceiver;

/**
 * The app's Application. It initialises WorkManager on demand and schedules the periodic
 * ACTION_UPDATE_LOCATION broadcast that CheckDeviceConnectivityReceiver acts on.
 */
public class BluetoothDeviceFinderApp extends Application implements Configuration.Provider {
    /**
     * Set in onCreate and null before the Application has been created.
     */
    private static BluetoothDeviceFinderApp instance;

    public static BluetoothDeviceFinderApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Intent intent = new Intent(this, CheckDeviceConnectivityReceiver.class)
                .setAction(CheckDeviceConnectivityReceiver.ACTION_UPDATE_LOCATION);
        // Request code 0 and the same intent give the same PendingIntent on every start, so
        // AlarmManager replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first firing is one interval from now on the boot-relative clock, and the system may
        // shift firings to batch them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
