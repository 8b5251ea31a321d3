/*
 * Drives the app under Robolectric as a device would. launchApp starts the launcher activity while
 * AsyncTask work is held on a paused executor, fireDueAlarm sends the next alarm,
 * runStartedServices runs each started service until it stops itself, and screen flattens the
 * window's text. The other tests reuse these helpers in that order. settle needs the background
 * executor that pauseBackgroundWork sets, and launchApp sets it on each call.
 */
package com.sydelio.hypermeganet.iitcmu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Plays the host's part: launches the app as the launcher does, runs what it schedules, prints its main screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Replaced on every pauseBackgroundWork call, so tasks still queued on an earlier executor are
     * no longer run by settle.
     */
    private static PausedExecutorService background;

    @Test
    public void launch() throws Exception {
        Activity main = launchApp().get();
        fireDueAlarm();
        runStartedServices();
        System.out.println(screen(main));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Holds the app's AsyncTask work until settle() runs it. */
    static void pauseBackgroundWork() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    static ActivityController<? extends Activity> launchApp() throws Exception {
        pauseBackgroundWork();
        // The launcher intent names the main activity. With no launcher activity in the manifest
        // this is null and the next line throws.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup();
        settle();
        return activity;
    }

    /** Runs the queued background work and what it posts back to the main thread. */
    static void settle() {
        // Loops because a main-thread callback may queue more background work; it stops only once
        // the executor is empty after the looper idles.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    static void fireDueAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Fires only the earliest alarm, once, whatever its trigger time; its PendingIntent is
        // sent, so a service it starts is left for runStartedServices.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Service service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).get();
            // Waits at most 300 × 100 ms = 30 s for stopSelf, since the service may finish on
            // another thread; a service that never stops just lets the loop move on.
            for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
        }
        settle();
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Walks the views depth first; a CheckBox is also a TextView, so a checked one yields "[x] "
     * followed by its label and a newline.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ");
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
