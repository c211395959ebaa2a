/*
 * Shows one switch whose initial state comes from BluetoothDeviceFinderSession's app-enabled flag
 * and writes each later change straight back to that flag.
 */
package com.gk.blfinder;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Settings screen: one switch that turns the background location update on and off.
 */
public class AppSettings extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);
        BluetoothDeviceFinderSession session = new BluetoothDeviceFinderSession(this);
        SwitchCompat swBackgroundTracking = findViewById(R.id.swBackgroundTracking);
        // The stored value is set before the listener is attached, so showing it does not trigger
        // a write.
        swBackgroundTracking.setChecked(session.getIsAppEnabled());
        swBackgroundTracking.setOnCheckedChangeListener((button, isChecked) -> session.setIsAppEnabled(isChecked));
    }
}
