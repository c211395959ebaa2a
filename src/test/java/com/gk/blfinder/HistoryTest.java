/*
 * Robolectric tests for the history tab: the newest-first device list with long-press delete, the
 * history map's markers, circle and camera, and the device details screen with directions and
 * un-pairing. Row-storing, screen and assertion helpers come from PairedDeviceMapFragmentTest
 * through a static wildcard import. The helpers here read list rows and work the confirmation
 * dialog. Each test begins with DBHelper's static instance cleared.
 */
package com.gk.blfinder;

import static com.gk.blfinder.PairedDeviceMapFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.database.DBHelper;
import com.gk.blfinder.database.DBManager;
import com.gk.blfinder.fragments.DeviceDetailsFragment;
import com.gk.blfinder.fragments.PairedDeviceHistoryMapFragment;
import com.gk.blfinder.fragments.PairedDeviceListHistoryFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J9 history list, J10 history map, J11 device details (and J16 on their banner slots). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void freshDatabase() {
        // Robolectric gives each test a new Application while statics survive, so the cached
        // helper is dropped first.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
    }

    /** Oldest first: un-paired, paired, paired without a location. */
    static void storeThree() {
        speaker(0);
        headset(1);
        watch();
    }

    static List<String> rows(ListView list) {
        idle();
        List<String> out = new ArrayList<>();
        // getChildCount counts only rows that have been laid out, so this reads what is on screen
        // after idling, not what the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each entry is the row's name and address on two lines, as the expected strings show.
            out.add(text(list.getChildAt(i), R.id.tvBTDevice));
        }
        return out;
    }

    static AlertDialog longPress(ListView list, int position) {
        // Calls the long-click listener directly, passing the position as the id too; the
        // confirmation it opens is then the latest AlertDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the delete confirmation.
        assertEquals("Confirmation", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void historyListsNewestFirstAndOkDeletesRow() {
        storeThree();
        View screen = screen(openTab(R.id.action_history));
        ListView list = screen.findViewById(R.id.lvPairedDeviceList);
        // Newest first is the reverse of storeThree's insert order.
        assertEquals(List.of("Watch\nAA:BB:CC:DD:EE:04", HEADSET, "Speaker\nAA:BB:CC:DD:EE:03"), rows(list));
        assertVisibility(View.VISIBLE, screen, R.id.tvDisclaimer);
        assertVisibility(View.GONE, screen, R.id.tvNoRecordFound);
        assertEquals("history-list-banner", ad(screen).getAdUnitId());

        // Confirming on the middle row deletes the headset from both the list and the database.
        press(longPress(list, 1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Watch\nAA:BB:CC:DD:EE:04", "Speaker\nAA:BB:CC:DD:EE:03"), rows(list));
        assertEquals(2, new DBManager().FetchAllDevice().getCount());
    }

    @Test
    public void deleteCancelledKeepsRowAndDeletingEveryRowLeavesNoRecord() {
        speaker(0);
        headset(1);
        View screen = screen(openTab(R.id.action_history));
        ListView list = screen.findViewById(R.id.lvPairedDeviceList);

        // Cancelling leaves both rows in the list and in the database.
        press(longPress(list, 0), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(list).size());
        assertEquals(2, new DBManager().FetchAllDevice().getCount());

        // Position 0 twice: after the first delete, the remaining row moves up to position 0.
        press(longPress(list, 0), DialogInterface.BUTTON_POSITIVE);
        press(longPress(list, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new DBManager().FetchAllDevice().getCount());
        // With no rows left, only the no-record text stays visible.
        assertVisibility(View.VISIBLE, screen, R.id.tvNoRecordFound);
        assertVisibility(View.GONE, screen, R.id.tvDisclaimer, R.id.lvPairedDeviceList);
    }

    @Test
    public void noRowsShowNoRecordOnListAndMap() {
        MainTabActivity activity = openTab(R.id.action_history);
        View screen = screen(activity);
        assertVisibility(View.VISIBLE, screen, R.id.tvNoRecordFound);
        assertVisibility(View.GONE, screen, R.id.tvDisclaimer, R.id.lvPairedDeviceList);

        // The map view of an empty history shows the same no-record state and adds no markers.
        click(screen, R.id.btnMapView);
        View mapScreen = screen(activity);
        assertVisibility(View.VISIBLE, mapScreen, R.id.tvNoRecordFound);
        assertVisibility(View.GONE, mapScreen, R.id.mapView);
        assertTrue(map(mapScreen).getMarkers().isEmpty());
    }

    @Test
    public void historyMapMarksLocatedDevicesAndInfoWindowOpensDirections() {
        storeThree();
        MainTabActivity activity = openTab(R.id.action_history);
        click(screen(activity), R.id.btnMapView);
        assertTrue(shown(activity) instanceof PairedDeviceHistoryMapFragment);
        View screen = screen(activity);
        GoogleMap map = map(screen);

        List<Marker> markers = map.getMarkers();
        // Two markers for three rows, since the watch has no location.
        assertEquals(2, markers.size());
        assertEquals(HEADSET, markers.get(0).getTitle());
        // Icons follow the paired flag: the paired icon for the headset and the un-paired icon for
        // the speaker.
        assertEquals(R.drawable.ic_location_paired, markers.get(0).getIcon().getResourceId());
        assertEquals("Speaker\nAA:BB:CC:DD:EE:03", markers.get(1).getTitle());
        assertEquals(R.drawable.ic_location_unpaired, markers.get(1).getIcon().getResourceId());
        // Only the paired device gets a circle, its info window is open, and the camera centres on
        // its position.
        assertEquals(1, map.getCircles().size());
        assertEquals(new LatLng(12.5, 77.25), map.getCircles().get(0).getCenter());
        assertEquals(markers.get(0), map.getInfoWindowMarker());
        assertEquals(new LatLng(12.5, 77.25), map.getCamera().getTarget());
        ViewGroup mapView = screen.findViewById(R.id.mapView);
        // The open info window shows the stored address.
        assertEquals("MG Road", text(mapView, R.id.tvAddress));
        assertEquals("history-map-banner", ad(screen).getAdUnitId());

        // Clicking the first child of the map view is expected to start a VIEW intent carrying the
        // directions URI.
        mapView.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(DIRECTIONS, next.getDataString());
    }

    @Test
    public void historyMapWithoutPairedDeviceCentresOnLastLocatedRow() {
        speaker(0);
        headset(0);
        MainTabActivity activity = openTab(R.id.action_history);
        click(screen(activity), R.id.btnMapView);
        GoogleMap map = map(screen(activity));

        // Without a paired device both rows are still marked, but there is no circle and no open
        // info window, and the camera goes to the last located row.
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getCircles().isEmpty());
        assertNull(map.getInfoWindowMarker());
        assertEquals(new LatLng(3.5, 4.5), map.getCamera().getTarget());
    }

    @Test
    public void tappedRowOpensDetailsThatRelocateUnpairAndGoBack() {
        headset(1);
        speaker(0);
        // The adapter reports only the headset as bonded, so only it can be un-paired from the
        // details screen.
        BluetoothDevice headset = bonded("AA:BB:CC:DD:EE:02", "Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(headset));
        MainTabActivity activity = openTab(R.id.action_history);
        ListView list = screen(activity).findViewById(R.id.lvPairedDeviceList);
        // The headset was stored first, so in the newest-first list it is at position 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();

        assertTrue(shown(activity) instanceof DeviceDetailsFragment);
        View screen = screen(activity);
        GoogleMap map = map(screen);
        assertEquals(HEADSET, map.getInfoWindowMarker().getTitle());
        assertEquals(HEADSET, text(screen.findViewById(R.id.mapView), R.id.tvName));
        assertEquals(1, map.getCircles().size());
        assertEquals("device-details-banner", ad(screen).getAdUnitId());

        click(screen, R.id.btnRelocateDevice);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Relocate opens directions in the Google Maps app specifically.
        assertEquals("com.google.android.apps.maps", next.getPackage());
        assertEquals(DIRECTIONS, next.getDataString());

        assertVisibility(View.VISIBLE, screen, R.id.btnUnPairDevice);
        // A bond removed from another device leaves this record paired.
        bondRemoved(bonded("AA:BB:CC:DD:EE:03", "Speaker"));
        // The other device's removed bond left the single paired record in place.
        assertEquals(1, new DBManager().GetConnectedDevice().getCount());
        // Clicking un-pair drops the adapter bond; the test then delivers the headset's
        // bond-removed event before checking the toast and the database.
        click(screen, R.id.btnUnPairDevice);
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        bondRemoved(headset);
        assertEquals("Un-Paired with Headset", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBManager().GetConnectedDevice().getCount());
        // The screen reacts in place: un-pair is hidden, the marker switches to the un-paired
        // icon, and the circle is removed.
        assertVisibility(View.GONE, screen, R.id.btnUnPairDevice);
        assertEquals(R.drawable.ic_location_unpaired, map.getInfoWindowMarker().getIcon().getResourceId());
        assertEquals(1, map.getMarkers().size());
        assertTrue(map.getCircles().isEmpty());

        click(screen, R.id.btnBack);
        // Back returns to the history list, not to the map.
        assertTrue(shown(activity) instanceof PairedDeviceListHistoryFragment);
    }
}
