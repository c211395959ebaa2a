/*
 * Checks the Paired tab: which saved device its map shows, the relocate and un-pair buttons, the
 * empty state, and the tab's banner. Rows are written through DBManager.AddUpdateDevice as name,
 * latitude and longitude strings, MAC address, paired flag and address text. Robolectric's
 * Bluetooth shadows supply the bonded devices, and bondRemoved sends the bond-state broadcast the
 * fragment reacts to. Each test opens MainTabActivity on a tab via openTab, reaches the fragment's
 * view through screen and reads the map through map. grantAll, idle and shown are also imported by
 * MainTabActivityTest.
 */
package com.gk.blfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.database.DBHelper;
import com.gk.blfinder.database.DBManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/** J8 (and J16 on its screen): the Paired tab's map of the newest paired device. */
@RunWith(RobolectricTestRunner.class)
public class PairedDeviceMapFragmentTest {
    /**
     * Marker and info-window title: device name, a newline, then its MAC address.
     */
    static final String HEADSET = "Headset\nAA:BB:CC:DD:EE:02";
    /**
     * Expected directions URI for the headset: each coordinate is written with six decimals, so
     * 12.5 becomes 12.500000, followed by the saved address in parentheses.
     */
    static final String DIRECTIONS = "https://maps.google.com/maps?daddr=12.500000,77.250000 (MG Road)";

    @Before
    public void freshDatabase() {
        // Sets DBHelper's static instance field to null, so each test starts from an empty table
        // instead of rows left by another test.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
    }

    /** Starts MainTabActivity with every permission held and taps a bottom navigation item. */
    static MainTabActivity openTab(int itemId) {
        grantAll();
        // Permissions are already held, so after setup() and idle the Scan tab is attached before
        // the switch.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        // setSelectedItemId runs the navigation listener as a tap on that item would.
        activity.bottomNavigationView.setSelectedItemId(itemId);
        idle();
        return activity;
    }

    static void grantAll() {
        // Also grants background location, which MainTabActivity's own startup request does not
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainTabActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragment);
    }

    static View screen(MainTabActivity activity) {
        return shown(activity).requireView();
    }

    /** The GoogleMap the screen's MapView handed to the fragment. */
    static GoogleMap map(View screen) {
        GoogleMap[] out = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(m -> out[0] = m);
        idle();
        return out[0];
    }

    static void speaker(int paired) {
        // Speaker sits at 3.5, 4.5 with the address Park Lane; the caller chooses the paired flag.
        new DBManager().AddUpdateDevice("Speaker", "3.5", "4.5", "AA:BB:CC:DD:EE:03", paired, "Park Lane");
    }

    static void headset(int paired) {
        new DBManager().AddUpdateDevice("Headset", "12.5", "77.25", "AA:BB:CC:DD:EE:02", paired, "MG Road");
    }

    /** A paired device saved without a location. */
    static void watch() {
        // Empty latitude and longitude strings are how a row without a location is stored.
        new DBManager().AddUpdateDevice("Watch", "", "", "AA:BB:CC:DD:EE:04", 1, "Unknown");
    }

    static AdView ad(View screen) {
        // The AdView is expected as the container's first child.
        return (AdView) ((FrameLayout) screen.findViewById(R.id.adView_container)).getChildAt(0);
    }

    static void assertVisibility(int visibility, View root, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, root.findViewById(id).getVisibility());
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** A bonded device that Robolectric lets removeBond un-bond. */
    static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Per the comment above, this lets removeBond later move the device to BOND_NONE; it
        // starts as BOND_BONDED.
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /** Speaker (paired or not), then Headset (paired), saved and both bonded, with Bluetooth on. */
    static BluetoothDevice[] savedAndBonded(int speakerPaired) {
        // Speaker is written before Headset, so Headset is the newest paired row and the one the
        // tab shows.
        speaker(speakerPaired);
        headset(1);
        BluetoothDevice speaker = bonded("AA:BB:CC:DD:EE:03", "Speaker");
        BluetoothDevice headset = bonded("AA:BB:CC:DD:EE:02", "Headset");
        // The adapter is enabled and reports both devices as bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(speaker, headset));
        return new BluetoothDevice[] {speaker, headset};
    }

    /** Paired, History, then Paired again. */
    static MainTabActivity revisitPaired() {
        MainTabActivity activity = openTab(R.id.action_paired);
        // Leaving for History and coming back makes the Paired fragment build its screen a second
        // time.
        activity.bottomNavigationView.setSelectedItemId(R.id.action_history);
        idle();
        activity.bottomNavigationView.setSelectedItemId(R.id.action_paired);
        idle();
        return activity;
    }

    static void bondRemoved(BluetoothDevice device) {
        // Previous state BONDED and new state NONE is the transition an un-pair produces.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
    }

    @Test
    public void pairedTabShowsNewestPairedDeviceAndRelocateOpensDirections() {
        // Three rows: Old Phone paired, Headset paired, then Speaker unpaired. The tab must show
        // Headset, the newest paired row, skipping the newer unpaired Speaker and the older Old
        // Phone.
        new DBManager().AddUpdateDevice("Old Phone", "1.5", "2.5", "AA:BB:CC:DD:EE:01", 1, "Old Street");
        headset(1);
        speaker(0);
        MainTabActivity activity = openTab(R.id.action_paired);
        View screen = screen(activity);
        GoogleMap map = map(screen);

        // The marker whose info window is open is the device on show.
        Marker shown = map.getInfoWindowMarker();
        assertEquals(HEADSET, shown.getTitle());
        assertEquals(R.drawable.ic_location_paired, shown.getIcon().getResourceId());
        // Every marker carries Headset's title, so no other row got one.
        assertTrue(map.getMarkers().stream().allMatch(m -> HEADSET.equals(m.getTitle())));
        View mapView = screen.findViewById(R.id.mapView);
        assertEquals(HEADSET, text(mapView, R.id.tvName));
        assertEquals("MG Road", text(mapView, R.id.tvAddress));
        assertEquals(1, map.getCircles().size());
        // Exactly one circle, with a radius of exactly 10 (delta 0).
        assertEquals(10, map.getCircles().get(0).getRadius(), 0);
        assertEquals(new LatLng(12.5, 77.25), map.getCamera().getTarget());

        click(screen, R.id.btnRelocateDevice);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The first attempt is pinned to the maps app's package.
        assertEquals("com.google.android.apps.maps", next.getPackage());
        assertEquals(DIRECTIONS, next.getDataString());

        // J16: after the first layout the banner slot holds an AdView with this screen's unit and a size.
        assertEquals("paired-device-banner", ad(screen).getAdUnitId());
        assertTrue(ad(screen).getAdSize().getWidth() > 0);
    }

    @Test
    public void relocateFallsBackToAnyMapAppThenToToast() {
        speaker(0);
        headset(1);
        MainTabActivity activity = openTab(R.id.action_paired);
        View screen = screen(activity);
        // With activity checks on and no handler registered, both the pinned intent and the
        // unpinned fallback fail, so relocate toasts and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        click(screen, R.id.btnRelocateDevice);
        assertEquals("Please install a map application.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registers a browser that accepts https VIEW intents; the retry then goes out with no
        // package set.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        click(screen, R.id.btnRelocateDevice);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNull(next.getPackage());
        assertEquals(DIRECTIONS, next.getDataString());
    }

    @Test
    public void unPairRemovesBondAndBroadcastLeavesNoRecord() {
        BluetoothDevice[] devices = savedAndBonded(0);
        BluetoothDevice speaker = devices[0];
        BluetoothDevice headset = devices[1];
        View screen = screen(openTab(R.id.action_paired));
        // A bond removed from another device leaves the shown one paired.
        bondRemoved(speaker);
        assertEquals(1, new DBManager().GetConnectedDevice().getCount());

        click(screen, R.id.btnUnPairDevice);
        // Un-pair calls removeBond only on the shown device.
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());

        bondRemoved(headset);
        // Only once Headset's broadcast arrives does the fragment toast, clear its paired row and
        // switch to the empty state.
        assertEquals("Un-Paired with Headset", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBManager().GetConnectedDevice().getCount());
        assertVisibility(View.VISIBLE, screen, R.id.tvNoRecordFound);
        assertVisibility(View.GONE, screen, R.id.mapView, R.id.btnRelocateDevice, R.id.btnUnPairDevice);
    }

    @Test
    public void onlyUnpairedRowsShowNoRecord() {
        speaker(0);
        headset(0);
        View screen = screen(openTab(R.id.action_paired));

        // Rows that exist but are all unpaired still count as no record.
        assertVisibility(View.VISIBLE, screen, R.id.tvNoRecordFound);
        assertVisibility(View.GONE, screen, R.id.mapView, R.id.btnRelocateDevice);
        // The map itself is still created, just with no markers.
        assertTrue(map(screen).getMarkers().isEmpty());
    }

    @Test
    public void pairedRowWithoutLocationGetsNoMarkerAndRelocateSaysSo() {
        headset(1);
        watch();
        MainTabActivity activity = openTab(R.id.action_paired);
        View screen = screen(activity);

        GoogleMap map = map(screen);
        // Watch is saved after Headset, so it is the newest paired row. It has no location, so no
        // marker and no info window are shown, yet the empty state stays hidden.
        assertTrue(map.getMarkers().isEmpty());
        assertNull(map.getInfoWindowMarker());
        assertVisibility(View.GONE, screen, R.id.tvNoRecordFound);
        click(screen, R.id.btnRelocateDevice);
        // Relocate on a row with no location toasts instead of starting an intent.
        assertEquals("Location not saved, Please enable Location or GPS.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unPairAfterRevisitingTheTabLeavesTheOtherDevicePaired() {
        // Both rows are paired, with Headset the newest.
        BluetoothDevice[] devices = savedAndBonded(1);
        MainTabActivity activity = revisitPaired();

        click(screen(activity), R.id.btnUnPairDevice);
        bondRemoved(devices[1]);
        Cursor connected = new DBManager().GetConnectedDevice();
        // After Headset's bond is removed, only Speaker's row stays paired, identified by its
        // ip_address column.
        assertEquals(1, connected.getCount());
        connected.moveToFirst();
        assertEquals("AA:BB:CC:DD:EE:03", connected.getString(connected.getColumnIndexOrThrow("ip_address")));
    }

    @Test
    public void unPairClearsTheOldMarkerAndCircleFromTheMap() {
        BluetoothDevice[] devices = savedAndBonded(1);
        View screen = screen(openTab(R.id.action_paired));
        GoogleMap map = map(screen);

        click(screen, R.id.btnUnPairDevice);
        bondRemoved(devices[1]);
        // After the un-pair the map shows only Speaker, and its single circle moves to Speaker's
        // 3.5, 4.5.
        assertTrue(map.getMarkers().stream().allMatch(m -> "Speaker\nAA:BB:CC:DD:EE:03".equals(m.getTitle())));
        assertEquals(1, map.getCircles().size());
        assertEquals(new LatLng(3.5, 4.5), map.getCircles().get(0).getCenter());
    }

    @Test
    public void revisitedTabsLoadTheirBanners() {
        MainTabActivity activity = revisitPaired();
        // The banner loads with this tab's unit after a revisit, and History then loads its own
        // unit.
        assertEquals("paired-device-banner", ad(screen(activity)).getAdUnitId());

        activity.bottomNavigationView.setSelectedItemId(R.id.action_history);
        idle();
        assertEquals("history-list-banner", ad(screen(activity)).getAdUnitId());
    }
}
