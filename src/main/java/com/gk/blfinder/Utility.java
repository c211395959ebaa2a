/*
 * Shared helpers for activities: a location-provider check with a prompt to open location
 * settings, the adaptive banner size sent to the ad view, and Bluetooth adapter checks. When a
 * Bluetooth check fails, it shows either an error alert (no adapter) or a custom dialog (adapter
 * off) and then returns false, so callers only have to stop on false. Both dialog helpers cast
 * their Context to Activity, so they need an activity context.
 */
package com.gk.blfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;

public class Utility {

    /**
     * Returns true when either the GPS or the network provider is on. Each provider is queried in
     * its own try block, so an exception from one still lets the other count. A null
     * LocationManager leaves both flags false.
     */
    public static Boolean checkGPS(Context context) {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (lm != null) {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (lm != null) {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gps_enabled || network_enabled;
    }

    /**
     * Builds a dialog that can't be dismissed by tapping outside it. Yes opens the system
     * location-source settings, and No only cancels. Nothing re-checks whether the user actually
     * turned location on.
     */
    public static void alertNoGPS(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage("Please enable location based service to track the bluetooth device!")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent callGPSSettingIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    activity.startActivity(callGPSSettingIntent);
                                }catch(ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity, "No location settings found.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Converts the available width from pixels to dp for an anchored adaptive banner in the
     * current orientation. Example: 1080 px at density 2.75 gives 392.7, which the int cast
     * truncates to 392 dp.
     */
    public static AdSize getAdSize(final Activity activity, FrameLayout adContainerView) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = activity.getWindowManager();
            final WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            // Use WindowManager.currentWindowMetrics to get the bounds of the current window in
            // 11.0+
            Rect bounds = windowMetrics.getBounds();

            // On API 30 and later the container's own width is used, so a banner inside a narrower
            // layout gets a matching size.
            float adWidthPixels = adContainerView.getWidth();
            // If the ad hasn't been laid out, default to the full screen width
            if (adWidthPixels == 0) {
                adWidthPixels = bounds.width();
            }

            float density = activity.getResources().getDisplayMetrics().density;
            int adWidth = (int) (adWidthPixels / density);
            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
        } else {
            // Older way of getting the screen width,
            // needed for devices below API level 30

            Display display = activity.getWindowManager().getDefaultDisplay();
            // The path below API 30 measures the full display and ignores the container's width.
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            int adWidth = (int) (widthPixels / density);

            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
        }

    }

    /**
     * Checks both existence and the enabled state; returns true only when an adapter exists and is
     * on. Each failure shows its own message before returning false.
     */
    public static boolean isBluetoothOn(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            alert(context, context.getString(R.string.no_bluetooth));
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                showAlertDialog(context,context.getResources().getString(R.string.bluetooth_disabled)
                        , context.getResources().getString(R.string.enable_bluetooth));
                return false;
            }
        }
        return true;
    }
    /**
     * Error alert with a fixed error title and one OK button. The button label is an HTML font tag
     * built from the primary color resource. The alert can't be cancelled from outside, so only OK
     * closes it.
     */
    public static void alert(Context context, String str) {
        Activity activity = (Activity) context;
        // The dialog is built and shown only for a non-null context.
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.title_error));
            builder.setMessage(str)
                    .setCancelable(false)
                    .setNegativeButton( Html.fromHtml("<font color='"
                                    + context.getResources().getColor(R.color.colorPrimary)
                                    + "'>OK</font>")
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Custom dialog using AppTheme and my_alert_dialog_layout, which must contain the tvTitle,
     * tvMessage and btnOK views. It is not cancelable, so the OK view is its only way to close.
     */
    public static void showAlertDialog(Context context, String strTitle, String strMsg) {
        Activity activity = (Activity) context;
        if (activity != null) {
            final Dialog dialog = new Dialog(context, R.style.AppTheme);
            // The window title feature has to be turned off before setContentView, or the call
            // fails at runtime.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.my_alert_dialog_layout);
            dialog.setCancelable(false);
            TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            TextView tvMessage = dialog.findViewById(R.id.tvMessage);
            TextView btnOk = dialog.findViewById(R.id.btnOK);
            tvMessage.setText(strMsg);
            tvTitle.setText(strTitle);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Checks only that the device has a Bluetooth adapter, not whether it is on.
     */
    public static boolean isBluetoothAvailable(Context context){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            alert(context, context.getString(R.string.no_bluetooth));
            return false;
        }
        return true;
    }

    /**
     * Checks only the enabled state and expects an adapter to exist, so callers run
     * isBluetoothAvailable first.
     */
    public static boolean isBluetoothEnabled(Context context){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!mBluetoothAdapter.isEnabled())
        {
            showAlertDialog(context,context.getResources().getString(R.string.bluetooth_disabled)
                    , context.getResources().getString(R.string.enable_bluetooth));
            return false;
        }
        return true;
    }
}
