/*
 * Robolectric tests for the background location path: the Application's repeating alarm, the
 * broadcast it sends, and CheckDeviceConnectivityWorker run directly. Shadows replace the Geocoder
 * with one fixed answer. Depending on the test, they also make the Bluetooth adapter turn on late,
 * refuse to toggle, or fail every socket connect. Static helpers store two devices, grant
 * permissions and a GPS fix, and read rows back, and CheckDeviceConnectivityServiceTest reuses
 * them. Each test starts with DBHelper's static instance cleared and a test WorkManager in place.
 */
package com.gk.blfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.gk.blfinder.database.DBHelper;
import com.gk.blfinder.database.DBManager;
import com.gk.blfinder.service.CheckDeviceConnectivityService;
import com.gk.blfinder.service.CheckDeviceConnectivityWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J13: the app's alarm reaches CheckDeviceConnectivityReceiver; J14: the worker saves the paired device's location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundUpdateTest.FixedGeocoder.class)
public class BackgroundUpdateTest {

    /** ShadowGeocoder keeps its answer per Geocoder, and the app makes its own: this one answers for all. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Shared by every Geocoder in the test; readyBluetoothAndLocation sets its first address
         * line before anything geocodes.
         */
        static final Address ADDRESS = new Address(Locale.US);
        static volatile Thread caller;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            caller = Thread.currentThread();
            return Collections.singletonList(ADDRESS);
        }
    }

    /** Like a real adapter, enable() turns it on a little later, so restartBluetooth has to wait for it. */
    @Implements(BluetoothAdapter.class)
    public static class SlowAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            // The state change comes from another thread after 700 ms, so enable() returns true
            // while the adapter is still off, and a caller that checks at once still sees it off.
            new Thread(() -> {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException ignored) {
                }
                setState(BluetoothAdapter.STATE_ON);
            }).start();
            return true;
        }
    }

    /** From Android 13 an app's enable() and disable() are refused: they return false and change nothing. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            return false;
        }

        @Implementation
        @Override
        protected boolean disable() {
            return false;
        }
    }

    /** Every connect fails with the message that asks for a Bluetooth restart. */
    @Implements(BluetoothSocket.class)
    public static class ReadFailedSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
    }

    private Application app;
    /**
     * Used for rows a test adds or unpairs itself; the static helpers open their own DBManager.
     */
    private DBManager db;

    @Before
    public void setUp() {
        // Robolectric builds a new Application for every test while static fields survive, so the
        // static instance is cleared before any DBManager is made.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        db = new DBManager();
        // Installs WorkManager's test implementation, so WorkManager.getInstance(app) in
        // fireAppAlarm returns it and queued requests can be listed by tag.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /** An un-paired row and the paired device (address stored lower-case); returns the paired row's id. */
    static long storeDevices() {
        DBManager db = new DBManager();
        // The un-paired row goes in first, so tests read it back as id - 1, which relies on the
        // two inserts getting consecutive ids.
        db.AddUpdateDevice("Old", "1.0", "2.0", "AA:BB:CC:DD:EE:00", 0, "Old street");
        db.AddUpdateDevice("Buds", "3.0", "4.0", "aa:bb:cc:dd:ee:01", 1, "Home");
        // getLong is called without moving the cursor, so GetConnectedDevice is expected to return
        // it already on the paired row; try-with-resources closes it.
        try (Cursor c = db.GetConnectedDevice()) {
            return c.getLong(c.getColumnIndexOrThrow("_id"));
        }
    }

    /** Permissions held, Bluetooth on, a last known GPS fix and its geocoded address. */
    static void readyBluetoothAndLocation(boolean knownLocation) {
        Application app = RuntimeEnvironment.getApplication();
        // The Bluetooth permissions and fine, coarse and background location are granted together,
        // so no run under test stops for lack of any of them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // This is the text the tests expect in the paired row's address column after a successful
        // run.
        FixedGeocoder.ADDRESS.setAddressLine(0, "5 Avenue Anatole France, Paris");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled either way; with knownLocation false there is only no last fix, which the
        // tests expect to leave the row unchanged.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (knownLocation) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8584);
            fix.setLongitude(2.2945);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    /** Asserts the row's name, lat, lng and address, in that order. */
    static void assertRow(long id, String... expected) {
        // Values are compared as the cursor's strings, so the expected arguments must follow this
        // column order and match the stored text exactly, such as "48.8584".
        String[] columns = {"name", "lat", "lng", "address"};
        try (Cursor c = new DBManager().GetDevice(id)) {
            for (int i = 0; i < columns.length; i++) {
                // The column name is the failure message, so a mismatch names the field that
                // differed.
                assertEquals(columns[i], expected[i], c.getString(c.getColumnIndexOrThrow(columns[i])));
            }
        }
    }

    /** Fires the alarm the app scheduled at start and returns the worker requests it led to. */
    private List<WorkInfo> fireAppAlarm() throws Exception {
        // The alarm is the one BluetoothDeviceFinderApp.onCreate scheduled when Robolectric
        // created the Application, and it is peeked, not removed, so one test can fire it several
        // times.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        // send() delivers the broadcast, and idling the main looper lets the receiver run before
        // the work is listed.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // get() waits on the returned future; the tag is the worker's simple class name.
        return WorkManager.getInstance(app).getWorkInfosByTag("CheckDeviceConnectivityWorker").get();
    }

    private ListenableWorker.Result runWorker() {
        // A direct executor makes doWork run on the test thread, bypassing WorkManager's
        // scheduling entirely.
        ListenableWorker.Result result = TestWorkerBuilder.from(app, CheckDeviceConnectivityWorker.class, Runnable::run)
                .build().doWork();
        // Runs anything the worker posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void alarmEnqueuesWorkerForPairedDevice() throws Exception {
        storeDevices();
        // One paired device with an address is expected to lead to exactly one worker request.
        assertEquals(1, fireAppAlarm().size());
    }

    @Test
    public void alarmStartsServiceBeforeAndroid12() throws Exception {
        storeDevices();
        // API 30 is below Android 12, where the broadcast is expected to start
        // CheckDeviceConnectivityService instead of enqueuing work.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertTrue(fireAppAlarm().isEmpty());
        } finally {
            // Restored in finally because SDK_INT is static and would otherwise carry into later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckDeviceConnectivityService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void trackingOffOrNoPairedDeviceWithAddressDoesNothing() throws Exception {
        long id = storeDevices();
        // Case one: tracking switched off, with a paired device present.
        new BluetoothDeviceFinderSession(app).setIsAppEnabled(false);
        assertTrue(fireAppAlarm().isEmpty());
        new BluetoothDeviceFinderSession(app).setIsAppEnabled(true);
        // Case two: tracking back on, but the only paired device is now un-paired.
        db.UnPairDevice(id);
        assertTrue(fireAppAlarm().isEmpty());
        // Case three: a paired row whose address is empty.
        db.AddUpdateDevice("NoAddress", "5.0", "6.0", "", 1, "Nowhere");
        assertTrue(fireAppAlarm().isEmpty());
        // None of the three cases may start the service either.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void workerSavesLocationAndAddressOfPairedDevice() {
        long id = storeDevices();
        readyBluetoothAndLocation(true);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertRow(id, "Buds", "48.8584", "2.2945", "5 Avenue Anatole France, Paris");
        // The un-paired row keeps its own values, so only the paired device is updated.
        assertRow(id - 1, "Old", "1.0", "2.0", "Old street");
    }

    @Test
    @Config(shadows = {FixedGeocoder.class, SlowAdapter.class})
    public void workerRestartsBluetoothWhenAdapterOff() {
        long id = storeDevices();
        readyBluetoothAndLocation(true);
        // With SlowAdapter, turning the adapter back on completes 700 ms later; the test expects
        // the worker to have waited (the adapter is on afterwards), to succeed, and to leave the
        // row as stored.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertRow(id, "Buds", "3.0", "4.0", "Home");
    }

    @Test
    @Config(shadows = {FixedGeocoder.class, RefusingAdapter.class, ReadFailedSocket.class})
    public void workerEndsWhereTheAdapterMayNotBeRestarted() throws Exception {
        long id = storeDevices();
        readyBluetoothAndLocation(true);
        // Both adapter states are tried with toggling refused and every connect failing.
        for (boolean on : new boolean[] {true, false}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
            CheckDeviceConnectivityWorker worker = TestWorkerBuilder.from(app, CheckDeviceConnectivityWorker.class, Runnable::run).build();
            // doWork runs on its own thread so that a run that never ends fails the assertion
            // after the 10-second join instead of hanging the test.
            Thread run = new Thread(worker::doWork);
            run.start();
            run.join(10_000);
            assertFalse("worker still running with Bluetooth " + (on ? "on" : "off"), run.isAlive());
        }
        // Neither run may have touched the paired row.
        assertRow(id, "Buds", "3.0", "4.0", "Home");
    }

    @Test
    public void workerWithoutKnownLocationKeepsRow() {
        long id = storeDevices();
        readyBluetoothAndLocation(false);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        // Without a last known fix the row keeps the values it was stored with.
        assertRow(id, "Buds", "3.0", "4.0", "Home");
    }
}
