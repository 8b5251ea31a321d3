/*
 * Checks the main screen and the scheduling of checks through Launch's helpers. The shown versions
 * and track checkboxes come from the versionData preferences, and unchecking a track stores it and
 * cancels its notification. A new interval chosen in settings replaces the repeating alarm, and a
 * boot broadcast starts VersionChecker and schedules it.
 */
package com.sydelio.hypermeganet.iitcmu;

import static com.sydelio.hypermeganet.iitcmu.Launch.app;
import static com.sydelio.hypermeganet.iitcmu.Launch.launchApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    @Test
    public void showsStoredVersionsAndTracks() throws Exception {
        // Committed before launch so the activity reads them on create; checkStable is left unset,
        // so the checked box asserted below shows that a missing flag means on.
        app().getSharedPreferences("versionData", Context.MODE_PRIVATE).edit()
                .putString("stable_installed_vn", "0.25.0").putString("stable_available_vn", "0.25.1")
                .putString("test_installed_vn", "0.26.0").putString("test_available_vn", "0.26.1")
                .putBoolean("checkTest", false).commit();
        Activity main = launchApp().get();

        assertEquals("0.25.0", text(main, R.id.installed_stable_ver));
        assertEquals("0.25.1", text(main, R.id.available_stable_ver));
        assertEquals("0.26.0", text(main, R.id.installed_test_ver));
        assertEquals("0.26.1", text(main, R.id.available_test_ver));
        assertTrue(((CheckBox) main.findViewById(R.id.checkStable)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.checkTest)).isChecked());
    }

    @Test
    public void uncheckingATrackStoresItAndCancelsItsNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Unchecking stable should cancel only 1337; 1338 is the test track's notice and must be
        // the one left.
        notifications.notify(1337, new Notification());
        notifications.notify(1338, new Notification());
        Activity main = launchApp().get();

        main.findViewById(R.id.checkStable).performClick();

        assertFalse(app().getSharedPreferences("versionData", Context.MODE_PRIVATE).getBoolean("checkStable", true));
        assertNull(shadowOf(notifications).getNotification(1337));
        assertEquals(1, shadowOf(notifications).size());
        // A fresh launch reads the stored flag back, so the box stays unchecked.
        assertFalse(((CheckBox) launchApp().get().findViewById(R.id.checkStable)).isChecked());
    }

    @Test
    public void intervalChosenInSettingsSetsTheRepeatingCheck() throws Exception {
        ActivityController<? extends Activity> controller = launchApp();
        Activity main = controller.get();
        // The default repeat is 7200 s, two hours; AlarmManager holds it in milliseconds as 7 200
        // 000.
        assertEquals(7200 * 1000, alarms.peekNextScheduledAlarm().interval);

        // Robolectric records the started settings intent rather than showing it, so the test
        // builds SettingsActivity from it by hand.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) activity.findPreference("pref_check_frequency")).setValue("1800");
        // Stopping and restarting main mirrors leaving it for settings and coming back, the path
        // on which it reschedules.
        controller.pause().stop();
        activity.finish();
        controller.restart().resume();

        // One alarm, not two: the 7200 s alarm is replaced, and 1800 s gives 1 800 000 ms.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1800 * 1000, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void bootStartsTheCheckAndSchedulesIt() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VersionChecker.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The first check is due at 60 000 ms and then repeats at the same two-hour default a
        // launch uses.
        assertEquals(60 * 1000, alarm.triggerAtTime);
        assertEquals(7200 * 1000, alarm.interval);
    }

    /**
     * getText returns a CharSequence, so it is turned into a String before comparing with string
     * literals.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
