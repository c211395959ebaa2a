/*
 * Checks where the launcher activity leads under Robolectric. launch() resolves the package's
 * launch intent and checks that it names WelcomeActivity. It then builds that activity, checks the
 * version label, and alternates real sleeps with main-looper idling until the splash finishes,
 * returning the intent it started. The tests use launch(), or build WelcomeActivity directly, to
 * check three paths: the disclosure screen by default, the main tabs once the session marks the
 * intro skipped, and a single recorded start when one instance is recreated and another is backed
 * out of.
 */
package com.gk.blfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.gk.blfinder.activity.DisclosureActivity;
import com.gk.blfinder.activity.MainTabActivity;
import com.gk.blfinder.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J1: the launcher activity shows the version and, after the splash wait, opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the manifest's MAIN/LAUNCHER activity and waits out the splash; returns the next screen's intent. */
    static Intent launch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        TextView version = activity.findViewById(R.id.app_version);
        assertEquals("Version 1.0", version.getText().toString());
        // The splash thread sleeps in real time before it posts the delayed step.
        long deadline = System.currentTimeMillis() + 10_000;
        // Each round sleeps 100 ms of wall time so the splash thread can move on, then advances
        // the paused main looper 500 ms to run whatever that thread posted. The loop stops once
        // the activity is finishing or after 10 s of wall time, and the assert below turns a
        // timeout into a failure.
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensDisclosure() throws InterruptedException {
        Intent next = launch();
        assertEquals(DisclosureActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOrRotationDuringTheSplashLeavesOneNextScreen() throws InterruptedException {
        // recreate() rebuilds this first instance as a rotation would; the rebuilt activity is not
        // kept.
        Robolectric.buildActivity(WelcomeActivity.class).setup().recreate();
        WelcomeActivity left = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        left.getOnBackPressedDispatcher().onBackPressed();
        // The sleep gives the splash threads real time to post their delayed steps, and the idle
        // below then runs up to 3 s of queued main-looper work.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only the screen made by the rotation moves on.
        assertNotNull(shadowOf(left).getNextStartedActivity());
        // getNextStartedActivity removes the intent it returns, so null on the second read means
        // only one start was recorded.
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void skippedIntroOpensMainScreen() throws InterruptedException {
        // The flag is stored before launch() so the splash reads it when it chooses the next
        // screen.
        new BluetoothDeviceFinderSession(RuntimeEnvironment.getApplication()).setIsIntroSkipped(true);
        Intent next = launch();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // The main screen comes up from that intent.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.bottom_navigation));
    }
}
