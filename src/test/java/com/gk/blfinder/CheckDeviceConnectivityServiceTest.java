/*
 * Runs CheckDeviceConnectivityService under Robolectric with BackgroundUpdateTest's helpers and
 * shadows. It checks the foreground notification's channel, icon and colour. It also checks the
 * same row outcomes the worker tests expect: fix and address saved, row untouched after a
 * Bluetooth restart or a refused adapter, and row untouched without a known fix.
 */
package com.gk.blfinder;

import static com.gk.blfinder.BackgroundUpdateTest.assertRow;
import static com.gk.blfinder.BackgroundUpdateTest.readyBluetoothAndLocation;
import static com.gk.blfinder.BackgroundUpdateTest.storeDevices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.gk.blfinder.database.DBHelper;
import com.gk.blfinder.service.CheckDeviceConnectivityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J15: CheckDeviceConnectivityService posts its notification and saves the paired device's location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundUpdateTest.FixedGeocoder.class)
public class CheckDeviceConnectivityServiceTest {

    private Application app;

    @Before
    public void setUp() {
        // Robolectric gives each test a new Application while statics survive, so the database
        // helper is dropped before any DBManager is made.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the service as the receiver does, then waits for its worker thread and the main looper. */
    private CheckDeviceConnectivityService startService() {
        // create() and startCommand(0, 1) call onCreate and then onStartCommand with flags 0 and
        // start id 1.
        CheckDeviceConnectivityService service = Robolectric.buildService(CheckDeviceConnectivityService.class,
                new Intent(app, CheckDeviceConnectivityService.class)).create().startCommand(0, 1).get();
        // The private mServiceLooper field, read by reflection, is the looper of the thread that
        // handles the intent; idling it runs that work to completion.
        Looper serviceLooper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(serviceLooper).idle();
        // The main looper is then idled too, so anything the handling posted back has run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void savesLocationOfPairedDeviceUnderForegroundNotification() {
        long id = storeDevices();
        readyBluetoothAndLocation(true);
        // The last notification passed when the service moved to the foreground.
        Notification n = shadowOf(startService()).getLastForegroundNotification();
        assertEquals("BluetoothLocationFinder", n.getChannelId());
        assertEquals(R.drawable.ic_bluetooth, n.getSmallIcon().getResId());
        // The colour is compared as the resolved int, not the resource id.
        assertEquals(ContextCompat.getColor(app, R.color.colorBack), n.color);
        assertRow(id, "Buds", "48.8584", "2.2945", "5 Avenue Anatole France, Paris");
        // The un-paired row keeps its values, as in the worker test.
        assertRow(id - 1, "Old", "1.0", "2.0", "Old street");
    }

    @Test
    @Config(shadows = {BackgroundUpdateTest.FixedGeocoder.class, BackgroundUpdateTest.SlowAdapter.class})
    public void restartsBluetoothWhenAdapterOff() {
        long id = storeDevices();
        readyBluetoothAndLocation(true);
        // SlowAdapter turns the adapter on 700 ms after enable(); the service is expected to have
        // waited for it and to leave the row unchanged.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startService();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertRow(id, "Buds", "3.0", "4.0", "Home");
    }

    @Test
    @Config(shadows = {BackgroundUpdateTest.FixedGeocoder.class, BackgroundUpdateTest.RefusingAdapter.class,
            BackgroundUpdateTest.ReadFailedSocket.class})
    public void runEndsWhereTheAdapterMayNotBeRestarted() throws Exception {
        long id = storeDevices();
        readyBluetoothAndLocation(true);
        // Both adapter states, with toggling refused and every socket connect failing.
        for (boolean on : new boolean[] {true, false}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
            CheckDeviceConnectivityService service = Robolectric.buildService(CheckDeviceConnectivityService.class,
                    new Intent(app, CheckDeviceConnectivityService.class)).create().startCommand(0, 1).get();
            // The intent runs on the service's own thread; this marker runs there once it has ended.
            CountDownLatch ended = new CountDownLatch(1);
            // Posted after startCommand queued the intent, so the marker runs only once that
            // handling returns.
            new Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).post(ended::countDown);
            // await gives up after 10 seconds and fails the assertion instead of hanging the test.
            assertTrue("service still running with Bluetooth " + (on ? "on" : "off"), ended.await(10, TimeUnit.SECONDS));
        }
        // Neither run may change the paired row.
        assertRow(id, "Buds", "3.0", "4.0", "Home");
    }

    @Test
    public void withoutKnownLocationKeepsRow() {
        long id = storeDevices();
        readyBluetoothAndLocation(false);
        startService();
        // With no last known fix, the row keeps its stored values.
        assertRow(id, "Buds", "3.0", "4.0", "Home");
    }
}
