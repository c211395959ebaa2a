/*
 * Wraps the runtime permission checks and requests for location and Bluetooth. Each has-method
 * asks ContextCompat whether one permission is currently granted. Each request-method shows the
 * system prompt for a fixed group of permissions and tags it with one of the public request codes.
 * The activity that made the request gets that code back in onRequestPermissionsResult and uses it
 * to tell which group answered. The codes are 1 for foreground location, 2 for the combined group,
 * 3 for background location and 4 for Bluetooth.
 */
package com.gk.blfinder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
    /**
     * Request codes passed to requestPermissions and echoed back to the activity's result
     * callback; they must stay distinct so each callback branch matches exactly one request.
     */
    public static final int RESULT_PERMISSION_LOCATION = 1;
    public static final int RESULT_PERMISSION_ALL = 2;
    public static final int RESULT_PERMISSION_LOCATION_BG = 3;
    public static final int RESULT_PERMISSION_LOCATION_BT = 4;
    /**
     * Fine and coarse location asked for in one prompt; the result array lists them in this order,
     * so index 0 is fine location.
     */
    public static final String[] PERMISSION_LOCATION= {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Background location goes in its own request, which callers make only after a foreground
     * location grant.
     */
    private static final String[] PERMISSION_LOCATION_BG = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * Combined group for one prompt: both Bluetooth permissions and both location permissions,
     * with grant results returned in this same order.
     */
    private static final String[] PERMISSION_ALL= {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Only the two Bluetooth permissions, without any location permission.
     */
    private static final String[] PERMISSION_BT= {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    public static boolean hasAccessFineLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAccessCoarseLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Declared as a boxed Boolean but built from a primitive comparison, so it is never null and
     * unboxes safely in the && chains of callers.
     */
    public static Boolean hasAccessBackgroundLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    public static Boolean hasAccessBluetoothScanPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }
    public static Boolean hasAccessBluetoothConnectPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(Activity activity) {
        // Tagged with code 1, which the caller's result handler uses to go on to the background
        // request.
        ActivityCompat.requestPermissions(activity, PERMISSION_LOCATION, RESULT_PERMISSION_LOCATION);
    }
    public static void requestBTPermissions(Activity activity) {
        // Tagged with code 4 (RESULT_PERMISSION_LOCATION_BT), which is the Bluetooth code despite
        // the location in its name.
        ActivityCompat.requestPermissions(activity, PERMISSION_BT, RESULT_PERMISSION_LOCATION_BT);
    }
    public static void requestAppPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSION_ALL, RESULT_PERMISSION_ALL);
    }
    public static void requestLocationPermissionsBG(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSION_LOCATION_BG, RESULT_PERMISSION_LOCATION_BG);
    }

}
