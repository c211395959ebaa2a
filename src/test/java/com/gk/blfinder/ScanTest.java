/*
 * Drives the Scan tab of MainTabActivity through discovery, pairing and saving, using
 * Robolectric's Bluetooth and location shadows. setUp grants every permission, turns on the
 * adapter and GPS, and resets the database helper. open() starts the activity and keeps the Scan
 * fragment's view in scan. Discovery and bonding arrive as platform broadcasts through send, which
 * idles the main looper after each one. Bond changes and row taps then call awaitSave, which joins
 * the thread named SaveDevice and idles again so its row is written before saved() reads the
 * table. locate feeds a GPS fix and idles every looper.
 */
package com.gk.blfinder;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.database.DBHelper;
import com.gk.blfinder.database.DBManager;
import com.gk.blfinder.fragments.PairedDeviceListHistoryFragment;
import com.gk.blfinder.fragments.PairedDeviceMapFragment;
import com.gk.blfinder.fragments.ScanBlueToothDevicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J6 (scan) and J7 (pair and save) through the Scan tab of MainTabActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundUpdateTest.FixedGeocoder.class)
public class ScanTest {

    /**
     * JUnit makes a new instance per test, so these belong to that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    /**
     * Set by open(); visibility, tapRow and result delivery all read them, so each test calls
     * open() before using them.
     */
    private MainTabActivity activity;
    private View scan;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // GPS is on by default so the location check passes; the GPS-off test switches both
        // providers off itself.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void open() {
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast also confirms that Scan is the first tab attached once permissions are held.
        ScanBlueToothDevicesFragment f = (ScanBlueToothDevicesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.flFragment);
        scan = f.requireView();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bondState);
        return d;
    }

    /** Each device is reported by ACTION_FOUND, then discovery finishes. */
    private void discover(BluetoothDevice... devices) {
        for (BluetoothDevice d : devices) {
            // One ACTION_FOUND is sent per device. With no arguments only DISCOVERY_FINISHED is
            // sent, which models a scan that finds nothing.
            send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private void bondChanged(BluetoothDevice d, int from, int to) {
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
        awaitSave();
    }

    /** Waits for SaveDevice's geocoder thread, then runs the save it hands to the main thread. */
    private static void awaitSave() {
        // Joins every live thread named SaveDevice for up to 5 s each. If none exists, only the
        // idle runs. An interrupt fails the test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SaveDevice")) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix, delivered to the fragment's location updates on their HandlerThread. */
    private void locate(double lat, double lng, String addressLine) {
        // The saved address is expected to equal this line, so it is set before the fix arrives.
        BackgroundUpdateTest.FixedGeocoder.ADDRESS.setAddressLine(0, addressLine);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time so it counts as recent.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // Idles every looper, not only the main one, so the update handed to the location
        // HandlerThread is delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, whether or
            // not the ListView has laid it out.
            View row = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.tvBTDevice)).getText().toString());
        }
        return out;
    }

    private void tapRow(int position) {
        ListView lv = scan.findViewById(R.id.lvBluetoothDevices);
        // performItemClick needs a row view; the position doubles as the item id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        awaitSave();
    }

    /** Saved rows, newest first, as name|ip_address|is_paired|lat|lng|address. */
    private static List<String> saved() {
        List<String> out = new ArrayList<>();
        Cursor c = new DBManager().FetchAllDevice();
        // moveToPosition returns false past the last row, which ends the loop, so an empty table
        // gives an empty list.
        for (int i = 0; c.moveToPosition(i); i++) {
            // The array starts as column names and each entry is replaced in place by that
            // column's value.
            String[] cols = {"name", "ip_address", "is_paired", "lat", "lng", "address"};
            for (int j = 0; j < cols.length; j++) {
                cols[j] = c.getString(c.getColumnIndexOrThrow(cols[j]));
            }
            out.add(String.join("|", cols));
        }
        c.close();
        return out;
    }

    private int visibility(int id) {
        return scan.findViewById(id).getVisibility();
    }

    @Test
    public void j6_scanListsEachFoundDevice() {
        open();
        // With every check passing, opening the tab starts discovery at once; the test then sends
        // the started broadcast so the progress dialog appears.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Scanning Bluetooth Devices...", shadowOf(progress).getMessage().toString());

        // The second device has no name, so its row shows only its address.
        discover(device("AA:BB:CC:DD:EE:01", "Alpha", BOND_NONE), device("AA:BB:CC:DD:EE:02", null, BOND_NONE));

        assertFalse(progress.isShowing());
        assertEquals(View.GONE, visibility(R.id.no_record));
        assertEquals(Arrays.asList("Alpha\nAA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"),
                rows(scan.findViewById(R.id.lvBluetoothDevices)));
    }

    @Test
    public void duplicateFoundIsListedOnceAndAnEmptyRescanShowsNoRecord() {
        open();
        BluetoothDevice alpha = device("AA:BB:CC:DD:EE:01", "Alpha", BOND_NONE);
        // Alpha is reported twice but listed once.
        discover(alpha, alpha);
        ListView lv = scan.findViewById(R.id.lvBluetoothDevices);
        assertEquals(Collections.singletonList("Alpha\nAA:BB:CC:DD:EE:01"), rows(lv));

        BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); // the radio ended that discovery
        scan.findViewById(R.id.btnSearchDevice).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A rescan that finds nothing shows the no-record view and leaves the list empty.
        discover();

        assertEquals(View.VISIBLE, visibility(R.id.no_record));
        assertEquals(Collections.emptyList(), rows(lv));
    }

    @Test
    public void noAdapterShowsTheErrorAlert() {
        // Marks Bluetooth as unsupported, so getDefaultAdapter returns null and the fragment shows
        // its error alert.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.no_bluetooth), shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, visibility(R.id.no_record));
    }

    @Test
    public void adapterOffAsksToEnableAndRechecksOnResultOk() {
        // With the adapter off, the app's own dialog opens with a title and a message, and
        // no_record stays hidden.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.bluetooth_disabled), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(app.getString(R.string.enable_bluetooth), ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.no_record));

        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        // OK closes the dialog and asks for ACTION_REQUEST_ENABLE with a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user agreed
        // The adapter is enabled before RESULT_OK is delivered, so the re-check sees it on. It
        // finds no devices, shows no_record, and opens no new dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.no_record));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void gpsOffShowsTheNoGpsAlertInsteadOfScanning() {
        // Both providers are off, so the fragment shows the no-GPS alert and never starts
        // discovery.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable location based service to track the bluetooth device!",
                shadowOf(alert).getMessage().toString());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void j7_pairAndSaveWithLocationThenOpenPairedDevice() {
        open();
        // The fix is delivered before discovery, so the location is known by the time rows are
        // tapped.
        locate(52.5, 13.25, "1 Main St");
        BluetoothDevice alpha = device("AA:BB:CC:DD:EE:01", "Alpha", BOND_BONDED);
        BluetoothDevice beta = device("AA:BB:CC:DD:EE:02", "Beta", BOND_NONE);
        // Lets createBond succeed; the later bond-state check shows the device already reports
        // BONDED.
        shadowOf(beta).setCreatedBond(true);
        discover(alpha, beta);
        assertEquals(View.GONE, visibility(R.id.btnPairedDevice));

        // Alpha is already bonded, so the tap saves it at once with no pairing dialog, and the
        // paired button appears.
        tapRow(0);
        assertEquals("Paired with Alpha", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Alpha|AA:BB:CC:DD:EE:01|1|52.5|13.25|1 Main St"), saved());
        assertEquals(View.VISIBLE, visibility(R.id.btnPairedDevice));

        // Beta is not bonded, so the tap calls createBond and shows the pairing progress; the save
        // waits for the bond broadcast.
        tapRow(1);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Pairing Devices...", shadowOf(progress).getMessage().toString());
        assertEquals(BOND_BONDED, beta.getBondState()); // createBond was called

        // BONDING to BONDED toasts, closes the progress and saves Beta, which then lists first as
        // the newest row.
        bondChanged(beta, BOND_BONDING, BOND_BONDED);
        assertEquals("Paired with Beta", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals(Arrays.asList("Beta|AA:BB:CC:DD:EE:02|1|52.5|13.25|1 Main St",
                "Alpha|AA:BB:CC:DD:EE:01|1|52.5|13.25|1 Main St"), saved());

        // The paired button switches to the Paired tab and selects its navigation item.
        scan.findViewById(R.id.btnPairedDevice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof PairedDeviceMapFragment);
        assertEquals(R.id.action_paired, activity.bottomNavigationView.getSelectedItemId());
    }

    @Test
    public void failedBondToastsAndSavesNothing() {
        open();
        BluetoothDevice beta = device("AA:BB:CC:DD:EE:02", "Beta", BOND_NONE);
        shadowOf(beta).setCreatedBond(true);
        discover(beta);
        tapRow(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // BONDING to NONE counts as a failed pairing: it toasts, saves nothing, and keeps the
        // paired button hidden.
        bondChanged(beta, BOND_BONDING, BOND_NONE);
        assertEquals("Unable to connect with Beta", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals(Collections.emptyList(), saved());
        assertEquals(View.GONE, visibility(R.id.btnPairedDevice));

        // A bond request refused at once is followed by no broadcast: the dialog closes anyway.
        shadowOf(beta).setBondState(BOND_NONE);
        shadowOf(beta).setCreatedBond(false);
        tapRow(0);
        assertFalse(progress.isShowing());
    }

    @Test
    public void namelessDeviceWithoutLocationIsSavedThenUpdatedAndListedByAddress() {
        open();
        // With no name and no fix yet, the row is saved with an empty name, empty coordinates and
        // the address Unknown.
        discover(device("AA:BB:CC:DD:EE:03", null, BOND_BONDED));
        tapRow(0);
        assertEquals(Collections.singletonList("|AA:BB:CC:DD:EE:03|1|||Unknown"), saved());

        locate(48.125, 11.5, "2 Side St");
        // Tapping the same address after a fix updates the existing row, so the table still holds
        // one row.
        tapRow(0);
        assertEquals(Collections.singletonList("|AA:BB:CC:DD:EE:03|1|48.125|11.5|2 Side St"), saved());

        activity.bottomNavigationView.findViewById(R.id.action_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PairedDeviceListHistoryFragment history = (PairedDeviceListHistoryFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.flFragment);
        // History lists the nameless device by its address alone.
        assertEquals(Collections.singletonList("AA:BB:CC:DD:EE:03"),
                rows(history.requireView().findViewById(R.id.lvPairedDeviceList)));
    }

    @Test
    public void knownLocationIsSavedWithEachTappedBondedDevice() {
        BackgroundUpdateTest.FixedGeocoder.ADDRESS.setAddressLine(0, "3 Known Rd");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.5);
        l.setLongitude(-3.75);
        l.setTime(System.currentTimeMillis());
        // The fix is delivered before open(), so the location is already known when the fragment
        // starts.
        shadowOf(lm).simulateLocation(l);
        open();
        discover(device("AA:BB:CC:DD:EE:01", "Alpha", BOND_BONDED), device("AA:BB:CC:DD:EE:02", "Beta", BOND_BONDED));

        tapRow(0);
        tapRow(1);
        // The geocoder, which may block on the network, ran off the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), BackgroundUpdateTest.FixedGeocoder.caller);
        // Both rows carry the same fix and address; Beta, tapped last, comes first.
        assertEquals(Arrays.asList("Beta|AA:BB:CC:DD:EE:02|1|40.5|-3.75|3 Known Rd",
                "Alpha|AA:BB:CC:DD:EE:01|1|40.5|-3.75|3 Known Rd"), saved());
    }
}
