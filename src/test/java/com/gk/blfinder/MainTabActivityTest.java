/*
 * Checks MainTabActivity's startup permission request, its bottom-navigation tabs, Back handling
 * and the drawer's outgoing intents under Robolectric. Each test clears the database helper's
 * static instance, may grant every permission through PairedDeviceMapFragmentTest.grantAll, and
 * starts the activity with start(). After each tap it drains the main looper with idle(), so
 * posted fragment transactions and dialogs are in place before the assertions. shown() reads
 * whatever fragment sits in the flFragment container, permission results are delivered through
 * DisclosureTest.answer, and chosen() unwraps chooser intents.
 */
package com.gk.blfinder;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.gk.blfinder.PairedDeviceMapFragmentTest.grantAll;
import static com.gk.blfinder.PairedDeviceMapFragmentTest.idle;
import static com.gk.blfinder.PairedDeviceMapFragmentTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.database.DBHelper;
import com.gk.blfinder.fragments.PairedDeviceListHistoryFragment;
import com.gk.blfinder.fragments.PairedDeviceMapFragment;
import com.gk.blfinder.fragments.ScanBlueToothDevicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J3, J4, J5: MainTabActivity's permissions, tabs, Back and drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    /**
     * Web store address for the app's package. The share text must end with it, and the rate
     * button falls back to opening it when no app handles the market scheme.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.gk.blfinder";

    @Before
    public void setUp() {
        // Sets DBHelper's static instance field to null by reflection, so no helper held from an
        // earlier test carries into this test's application.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
    }

    private static MainTabActivity start() {
        // setup() runs create, start and resume on an explicit intent; the idle that follows lets
        // the fragment transactions the activity posted commit.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class)).setup().get();
        idle();
        return activity;
    }

    private static void back(MainTabActivity activity) {
        // Goes through the OnBackPressedDispatcher so registered back callbacks run as they would
        // for a real Back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    @Test
    public void allPermissionsHeldShowsScanTab() {
        grantAll();
        MainTabActivity activity = start();
        // Null means no runtime request was made, because every permission was already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shown(activity) instanceof ScanBlueToothDevicesFragment);
        assertTrue(activity.findViewById(R.id.btnSearchDevice).isShown());
    }

    @Test
    public void missingPermissionsAreRequestedAndAllGrantedShowsScanTab() {
        MainTabActivity activity = start();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.RESULT_PERMISSION_ALL, request.requestCode);
        // The order of the requested array is checked exactly: scan, connect, fine location, then
        // coarse location, under the request code PermissionManager.RESULT_PERMISSION_ALL.
        assertArrayEquals(new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // No tab fragment is attached until the request's results arrive.
        assertNull(shown(activity));

        // Permissions are granted before the answer is delivered, so any re-check of held
        // permissions after the callback also succeeds.
        grantAll();
        DisclosureTest.answer(activity, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        idle();
        assertTrue(shown(activity) instanceof ScanBlueToothDevicesFragment);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void oneDeniedEntryOrEmptyResultToastsAndShowsNoTab() {
        // Runs two cases in one test. The first result denies the third entry, fine location. The
        // second is an empty array, which Android delivers when the request is interrupted. Both
        // must toast and leave the container empty. ShadowToast.reset clears the previous round's
        // toast so each check sees only its own.
        for (int[] results : new int[][]{{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED}, {}}) {
            ShadowToast.reset();
            MainTabActivity activity = start();
            DisclosureTest.answer(activity, results);
            idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Since location access has not been granted"));
            assertNull(shown(activity));
        }
    }

    @Test
    public void tabsSwapFragmentsAndBackOnScanAsksExit() {
        grantAll();
        MainTabActivity activity = start();
        activity.findViewById(R.id.action_paired).performClick();
        idle();
        assertTrue(shown(activity) instanceof PairedDeviceMapFragment);
        activity.findViewById(R.id.action_history).performClick();
        idle();
        assertTrue(shown(activity) instanceof PairedDeviceListHistoryFragment);
        activity.findViewById(R.id.action_scan).performClick();
        idle();
        assertTrue(shown(activity) instanceof ScanBlueToothDevicesFragment);

        // Back elsewhere pops the back stack; the callback must still ask "Exit" on Scan afterwards.
        activity.findViewById(R.id.action_paired).performClick();
        idle();
        // From the Paired tab, Back pops the back stack to Scan instead of opening the exit
        // dialog.
        back(activity);
        assertTrue(shown(activity) instanceof ScanBlueToothDevicesFragment);
        // A second Back, now on Scan, keeps the Scan fragment and opens the exit dialog.
        back(activity);
        assertTrue(shown(activity) instanceof ScanBlueToothDevicesFragment);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Exit", ((TextView) exit.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(R.drawable.ic_bluetooth, shadowOf(((ImageView)
                exit.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
        // Resolves colorAccent in the dialog's own theme and expects the app's colorPrimary, which
        // the named dialog style is checked to supply.
        TypedValue accent = new TypedValue();
        exit.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        assertEquals(activity.getColor(R.color.colorPrimary), accent.data); // style mAlertDialog
        assertFalse(activity.isFinishing());
        // The positive button confirms the exit and must finish the activity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensFromScanTabAndItsItemsSendIntents() {
        grantAll();
        MainTabActivity activity = start();
        activity.findViewById(R.id.btnMenu).performClick();
        // The drawer slides in as the window draws, which Robolectric does not do by itself.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20 && !activity.drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());

        activity.findViewById(R.id.btnShare).performClick();
        // Share and Contact are wrapped in a chooser; chosen() checks the wrapper and returns the
        // intent inside it.
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_LINK));

        activity.findViewById(R.id.btnSettings).performClick();
        // Settings starts AppSettings directly, without a chooser.
        assertEquals(AppSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnRating).performClick();
        // With activity checks off, the market-scheme intent is recorded as started even though
        // nothing handles it.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.gk.blfinder", rate.getDataString());

        activity.findViewById(R.id.btnContact).performClick();
        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{activity.getString(R.string.contact_us_email_address)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.contact_us_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.btnSubscribe).performClick();
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, subscribe.getAction());
        assertEquals(activity.getString(R.string.subscribe), subscribe.getDataString());
    }

    private static Intent chosen(MainTabActivity activity) {
        // Fails unless the next started intent is ACTION_CHOOSER, then returns its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void withoutStoreOrMailAppsRateOpensWebLinkAndContactShowsDialog() {
        grantAll();
        MainTabActivity activity = start();
        // With checkActivities(true), starting an intent that no activity resolves throws, so only
        // intents with a registered handler get through.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A handler is registered only for ACTION_VIEW on the web store link, so the market-scheme
        // intent has none while the web link does.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), browser);

        activity.findViewById(R.id.btnRating).performClick();
        // Rate falls back to the web link once the market intent cannot be started.
        assertEquals(STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btnContact).performClick();
        // With no mail handler either, Contact shows the app's own dialog, and nothing is started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Email Client!!", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
