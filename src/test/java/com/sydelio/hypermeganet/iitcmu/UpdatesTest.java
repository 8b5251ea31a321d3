/*
 * Runs the update flow against UpdateServer on a free local port, serving fake builds from a
 * temporary folder. The JVM proxy properties send every plain-http request there, whatever its
 * host. Each test writes builds with serve and registers installed packages with install. It then
 * triggers a check by alarm or menu refresh, runs the started services and settles background
 * work. Finally it inspects versionData, notifications, toasts and started activities.
 */
package com.sydelio.hypermeganet.iitcmu;

import static com.sydelio.hypermeganet.iitcmu.Launch.app;
import static com.sydelio.hypermeganet.iitcmu.Launch.fireDueAlarm;
import static com.sydelio.hypermeganet.iitcmu.Launch.launchApp;
import static com.sydelio.hypermeganet.iitcmu.Launch.runStartedServices;
import static com.sydelio.hypermeganet.iitcmu.Launch.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule
    public TemporaryFolder builds = new TemporaryFolder();
    private HttpServer server;
    private final SharedPreferences versionData = app().getSharedPreferences("versionData", Context.MODE_PRIVATE);
    private final NotificationManager notifications =
            (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startUpdateServer() throws Exception {
        // Paused here too because installWithoutCheckOrBuildShowsNoConnection builds InstallUpdate
        // without launchApp yet calls settle, which needs the executor.
        Launch.pauseBackgroundWork();
        // Port 0 asks the system for a free port, which is read back for the proxy setting.
        server = UpdateServer.start(0, builds.getRoot());
        // The AndroidHttpClient in use plans routes from ProxySelector.getDefault(), which honours
        // these properties; the request keeps the Host header the app sent, and UpdateServer
        // copies that into download URLs.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(String name, String content) throws Exception {
        // Names follow BUILD-CODE-VERSION.apk: builder-test-36178-0.26.0.apk is build
        // builder-test, version code 36178, version 0.26.0.
        Files.write(new File(builds.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void install(String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Launches the app and runs the check that it schedules, against the stand-in server. */
    private Activity checkFromStart() throws Exception {
        Activity main = launchApp().get();
        fireDueAlarm();
        runStartedServices();
        return main;
    }

    @Test
    public void checkStoresVersionsNotifiesAndRefreshesScreen() throws Exception {
        // builder-36000 equals the installed stable code; of the two builder-test files the server
        // picks the higher code, 36178, and neither matches the stable build because digits must
        // follow "builder-".
        serve("builder-36000-0.25.1.apk", "stable");
        serve("builder-test-35000-0.25.9.apk", "old test");
        serve("builder-test-36178-0.26.0.apk", "test");
        install("com.cradle.iitc_mobile", "0.25.1", 36000);
        install("com.cradle.iitc_mobile.test", "0.25.9", 35000);
        // Posted beforehand; the check must remove it, as stable is already at its newest code.
        notifications.notify(1337, new Notification());

        Activity main = checkFromStart();

        assertEquals(36000, versionData.getInt("stable_installed_vc", -1));
        assertEquals(36000, versionData.getInt("stable_available_vc", -1));
        assertEquals("0.25.9", versionData.getString("test_installed_vn", null));
        assertEquals(35000, versionData.getInt("test_installed_vc", -1));
        assertEquals(36178, versionData.getInt("test_available_vc", -1));
        // The host is taken from the Host header the app sent, not from the proxy's address.
        assertEquals("http://updates.example/builder-test-36178-0.26.0.apk",
                versionData.getString("test_available_url", null));
        assertTrue(versionData.getLong("checkts", 0) > 0);
        assertNull(shadowOf(notifications).getNotification(1337));
        Notification test = shadowOf(notifications).getNotification(1338);
        assertEquals("Test update available", test.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New version: 0.26.0", test.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("0.25.9", ((TextView) main.findViewById(R.id.installed_test_ver)).getText().toString());
        assertEquals("0.26.0", ((TextView) main.findViewById(R.id.available_test_ver)).getText().toString());
    }

    @Test
    public void refreshChecksAndSkipsTrackWithoutBuildOrUnchecked() throws Exception {
        // No stable build is served, so the server answers 404 for it; test has a build but
        // checkTest is off.
        serve("builder-test-36178-0.26.0.apk", "test");
        versionData.edit().putBoolean("checkTest", false).commit();
        Activity main = launchApp().get();

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        runStartedServices();

        // Stable is neither installed nor available, so its installed name is stored as none and
        // no available keys are written; test's code is still stored but, being unchecked, posts
        // nothing.
        assertEquals("none", versionData.getString("stable_installed_vn", null));
        assertFalse(versionData.contains("stable_available_vn"));
        assertFalse(versionData.contains("stable_available_url"));
        assertEquals(36178, versionData.getInt("test_available_vc", -1));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationOpensInstallUpdateWhichDownloadsForTheInstaller() throws Exception {
        serve("builder-test-36178-0.26.0.apk", "test build");
        checkFromStart();

        // Sending the notification's intent starts InstallUpdate at application level, where it is
        // captured rather than shown.
        shadowOf(notifications).getNotification(1338).contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        ActivityController<InstallUpdate> screen = Robolectric.buildActivity(InstallUpdate.class, opened).setup();
        // Pause, resume and recreate all happen before settle lets the queued download run, and
        // the checks read the recreated instance, so the result must reach that one.
        screen.pause().resume();
        InstallUpdate install = screen.recreate().get();
        settle();

        File apk = install.getFileStreamPath("iitc.apk");
        assertArrayEquals("test build".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("file://" + apk, installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is started from the activity, and nothing further is started from the
        // application.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(shadowOf(notifications).getNotification(1338));
        assertTrue(install.isFinishing());
    }

    @Test
    public void installWithoutCheckOrBuildShowsNoConnection() throws Exception {
        Intent stable = new Intent(app(), InstallUpdate.class).putExtra("com.sydelio.hypermeganet.iitcmu.stable", true);
        // Covers both a track never checked, with no stored URL, and a URL whose file isn't
        // served, which the server answers with 404.
        for (String url : new String[] {null, "http://updates.example/builder-36000-0.25.1.apk"}) {
            versionData.edit().putString("stable_available_url", url).commit();
            // Reset so a toast from the previous round can't satisfy the assertion.
            ShadowToast.reset();
            InstallUpdate install = Robolectric.buildActivity(InstallUpdate.class, stable).setup().get();
            settle();

            assertEquals(app().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(install).getNextStartedActivity());
            assertTrue(install.isFinishing());
        }
    }

    @Test
    public void dancingAnimationPlaysWhileDownloading() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_dancing_jesus", true).commit();

        // Built without settle, so the animation must already run before any background work is
        // let through.
        InstallUpdate install = Robolectric.buildActivity(InstallUpdate.class).setup().get();

        ImageView view = install.findViewById(R.id.jesus_view);
        assertTrue(((AnimationDrawable) view.getDrawable()).isRunning());
    }
}
