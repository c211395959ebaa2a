/*
 * Stores tracking as off and opens AppSettings, then checks that the switch is shown unchecked. It
 * then clicks the switch twice and reads the flag through a fresh session after each click,
 * expecting true and then false.
 */
package com.gk.blfinder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12: the settings switch shows and writes the session's "app enabled" value. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void switchShowsAndWritesBackgroundTracking() {
        BluetoothDeviceFinderSession session = new BluetoothDeviceFinderSession(RuntimeEnvironment.getApplication());
        // Written before the activity is built, because AppSettings reads the flag only in
        // onCreate.
        session.setIsAppEnabled(false);
        AppSettings activity = Robolectric.buildActivity(AppSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), AppSettings.class)).setup().get();
        SwitchCompat sw = activity.findViewById(R.id.swBackgroundTracking);
        assertTrue(sw.isShown());
        assertFalse(sw.isChecked());

        sw.performClick();
        assertTrue(sw.isChecked());
        // A new session object shows that the value reached SharedPreferences, not just the
        // switch.
        assertTrue(new BluetoothDeviceFinderSession(RuntimeEnvironment.getApplication()).getIsAppEnabled());
        sw.performClick();
        assertFalse(new BluetoothDeviceFinderSession(RuntimeEnvironment.getApplication()).getIsAppEnabled());
    }
}
