/*
 * Drives DisclosureActivity through its three paths: No; Yes with both requests granted; and Yes
 * with the location request denied or cancelled. The answer helper returns a permission result to
 * the activity. assertMovedOn checks that each path ends with MainTabActivity started, the
 * disclosure finishing and the intro flag set.
 */
package com.gk.blfinder;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.gk.blfinder.activity.DisclosureActivity;
import com.gk.blfinder.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** J2: the disclosure screen's Yes and No paths all open MainTabActivity and mark the intro as skipped. */
@RunWith(RobolectricTestRunner.class)
public class DisclosureTest {

    private static DisclosureActivity start() {
        DisclosureActivity activity = Robolectric.buildActivity(DisclosureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DisclosureActivity.class)).setup().get();
        // Checked on entry, so the later true in assertMovedOn shows that this run set the flag.
        assertFalse(new BluetoothDeviceFinderSession(activity).getIsIntroSkipped());
        return activity;
    }

    /** The screen finished into MainTabActivity and the next launch will skip it. */
    private static void assertMovedOn(DisclosureActivity activity) {
        // getNextStartedActivity removes intents as it reads them, and answer has already taken
        // every permission request, so the next one here must be MainTabActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(new BluetoothDeviceFinderSession(activity).getIsIntroSkipped());
    }

    /** Answers the pending permission request the way the system does; no results means cancelled. */
    static void answer(Activity activity, int... results) {
        // Takes the request intent the permission request started, so answer must be called once
        // per request, in order.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // With no results the data is null and the code is RESULT_CANCELED, as for a dismissed
        // dialog. Otherwise the names are copied from the request so each result lines up with its
        // permission by index.
        Intent data = results.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void yesRequestsLocationThenBackgroundThenOpensMainScreen() {
        DisclosureActivity activity = start();
        activity.findViewById(R.id.tvYes).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Foreground location comes first, with the activity's location request code.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(PermissionManager.RESULT_PERMISSION_LOCATION, request.requestCode);
        // The screen stays open while a request is pending.
        assertFalse(activity.isFinishing());

        answer(activity, PERMISSION_GRANTED, PERMISSION_GRANTED);
        request = shadowOf(activity).getLastRequestedPermission();
        // Background location is asked for separately, and only after both foreground permissions
        // are granted.
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        assertFalse(activity.isFinishing());

        answer(activity, PERMISSION_GRANTED);
        // The fully granted path shows no toast.
        assertNull(ShadowToast.getLatestToast());
        assertMovedOn(activity);
    }

    @Test
    public void noOpensMainScreenWithoutRequesting() {
        DisclosureActivity activity = start();
        activity.findViewById(R.id.tvNo).performClick();
        // A null last request means none was ever made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertMovedOn(activity);
    }

    @Test
    public void deniedOrCancelledLocationToastsAndOpensMainScreen() {
        // Two ways of not granting: both permissions denied, and an empty result, which answer
        // turns into a cancel.
        for (int[] results : new int[][]{{PERMISSION_DENIED, PERMISSION_DENIED}, {}}) {
            // Clears the previous iteration's toast so the check sees this run's toast.
            ShadowToast.reset();
            DisclosureActivity activity = start();
            activity.findViewById(R.id.tvYes).performClick();
            answer(activity, results);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Since location access has not been granted"));
            // No background request follows a denial.
            assertEquals(PermissionManager.RESULT_PERMISSION_LOCATION,
                    shadowOf(activity).getLastRequestedPermission().requestCode);
            assertMovedOn(activity);
            // SharedPreferences last for the whole test, so the flag is reset before the next
            // iteration's start() checks it is unset.
            new BluetoothDeviceFinderSession(activity).setIsIntroSkipped(false);
        }
    }
}
