/*
 * Shows a disclosure screen before asking for location. Yes starts a chain of permission requests,
 * and No goes straight to the main screen. Each way out marks the intro as skipped in the session,
 * opens MainTabActivity and finishes, so this screen does not stay on the back stack. The chain
 * asks for foreground location (code 1); if that is granted it asks for background location (code
 * 3), and after that answer it moves on whatever the user chose.
 */
package com.gk.blfinder.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.blfinder.BaseActivity;
import com.gk.blfinder.BluetoothDeviceFinderSession;
import com.gk.blfinder.PermissionManager;
import com.gk.blfinder.R;

public class DisclosureActivity extends BaseActivity {
    /**
     * Holds the intro-skipped flag; created in onCreate before either button can be tapped.
     */
    private BluetoothDeviceFinderSession session;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclosure_activity);
        session = new BluetoothDeviceFinderSession(this);
        TextView tvYes = findViewById(R.id.tvYes);
        TextView tvNo = findViewById(R.id.tvNo);
        // Declining skips every permission request but still records the intro as done.
        tvNo.setOnClickListener((view)->{
            session.setIsIntroSkipped(true);
            startActivity(new Intent(DisclosureActivity.this, MainTabActivity.class));
            finish();

        });
        tvYes.setOnClickListener((view)->{
            getLocationPermission();
        });
    }

    /**
     * Requests location only when neither fine nor coarse is granted. If either is already
     * granted, it moves on at once without asking for background location.
     */
    private void getLocationPermission() {
        if(!(PermissionManager.hasAccessFineLocationPermissions(getApplicationContext()))
                && !(PermissionManager.hasAccessCoarseLocationPermissions(getApplicationContext()))){
            PermissionManager.requestLocationPermissions(DisclosureActivity.this);
        } else{
            session.setIsIntroSkipped(true);
            startActivity(new Intent(DisclosureActivity.this, MainTabActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only grantResults[0], the fine-location entry, decides the branch. An empty array,
            // as from a cancelled request, counts as denied.
            if(requestCode == PermissionManager.RESULT_PERMISSION_LOCATION) {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Background location is asked for only after a foreground grant, as a second
                    // request; leaving this screen waits for its callback.
                    PermissionManager.requestLocationPermissionsBG(DisclosureActivity.this);
                } else{
                    Toast.makeText(this, "Since location access has not been granted, this app will" +
                            " not be able to track bluetooth device.  Please go to Settings -> Applications -> Permissions and grant location access to this app.", Toast.LENGTH_SHORT).show();
                    session.setIsIntroSkipped(true);
                    startActivity(new Intent(DisclosureActivity.this, MainTabActivity.class));
                    finish();
                }
            } else if(requestCode == PermissionManager.RESULT_PERMISSION_LOCATION_BG){
                if(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Since background location access has not been granted, this app will" +
                            " not be able to track bluetooth device in the background." +
                            "  Please go to Settings -> Applications -> Permissions and " +
                            "grant background location access to this app.", Toast.LENGTH_SHORT).show();
                }
                session.setIsIntroSkipped(true);
                startActivity(new Intent(DisclosureActivity.this, MainTabActivity.class));
                finish();
            } else if(requestCode == PermissionManager.RESULT_PERMISSION_LOCATION_BT){
                if(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Since background location access has not been granted, this app will" +
                            " not be able to track bluetooth device in the background." +
                            "  Please go to Settings -> Applications -> Permissions and " +
                            "grant background location access to this app.", Toast.LENGTH_SHORT).show();
                }
                session.setIsIntroSkipped(true);
                startActivity(new Intent(DisclosureActivity.this, MainTabActivity.class));
                finish();
            }
    }
}
