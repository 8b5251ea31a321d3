/*
 * Records the installed and published versions of two packages, then posts or clears an update
 * notification for each. Installed versions come from the package manager and published ones from
 * two JSON endpoints. All values go through one editor and are committed with a timestamp before
 * the notification checks read them back. Tapping a notification opens InstallUpdate with an extra
 * that picks the stable or test download URL. A final local "iitcmu" broadcast tells
 * MainActivity's fragment to show the new data. MainActivity and OnBoot start this service
 * directly and through the repeating alarm they set.
 */
package com.sydelio.hypermeganet.iitcmu;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * IntentService handles intents one at a time on a single worker thread, so a refresh during a
 * running check is queued behind it rather than run in parallel.
 */
public class VersionChecker extends IntentService {
    public VersionChecker() {
        super("VersionChecker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IITCmu");
        // Held for the whole check so the CPU stays awake while the network requests run, and
        // released after the final broadcast.
        wl.acquire();

        SharedPreferences versionData = getSharedPreferences("versionData", Context.MODE_PRIVATE);

        // One editor collects every value; nothing is visible to readers until the commit after
        // both responses are handled.
        SharedPreferences.Editor vde = versionData.edit();

        try {
            // getPackageInfo throws when the package is not installed. The none string is stored
            // instead, and the version code falls back to 0, so any published code above 0 counts
            // as newer.
            vde.putString("stable_installed_vn",
                getPackageManager().getPackageInfo("com.cradle.iitc_mobile", 0).versionName);
        } catch (Exception e) {
            vde.putString("stable_installed_vn", getResources().getString(R.string.none));
        }
        try {
            vde.putInt("stable_installed_vc",
                getPackageManager().getPackageInfo("com.cradle.iitc_mobile", 0).versionCode);
        } catch (Exception e) {
            vde.putInt("stable_installed_vc", 0);
        }
        try {
            // Same two lookups for the test package, into the test_* keys.
            vde.putString("test_installed_vn",
                getPackageManager().getPackageInfo("com.cradle.iitc_mobile.test", 0).versionName);
        } catch (Exception e) {
            vde.putString("test_installed_vn", getResources().getString(R.string.none));
        }
        try {
            vde.putInt("test_installed_vc",
                getPackageManager().getPackageInfo("com.cradle.iitc_mobile.test", 0).versionCode);
        } catch (Exception e) {
            vde.putInt("test_installed_vc", 0);
        }

        AndroidHttpClient hcl = AndroidHttpClient.newInstance("IITCmu");

        HttpGet gstable = new HttpGet("http://updates.example/versioncheck.php?build=builder&mobile=1");
        HttpGet gtest   = new HttpGet("http://updates.example/versioncheck.php?build=builder-test&mobile=1");

        ByteArrayOutputStream sstream = new ByteArrayOutputStream();
        ByteArrayOutputStream tstream = new ByteArrayOutputStream();

        // The two requests run one after the other on the same client. A failure leaves that
        // response null and does not stop the other request.
        HttpResponse rstable = null;
        try {
            rstable = hcl.execute(gstable);
        } catch (Exception e) {
            Log.e("IITCmu", e.getMessage());
        }
        HttpResponse rtest = null;
        try {
            rtest = hcl.execute(gtest);
        } catch (Exception e) {
            Log.e("IITCmu", e.getMessage());
        }

        JsonReader json;

        // A null response or a non-200 status leaves the earlier stable_available_* values in
        // place, so the notification decision below uses the last successful result.
        if (rstable != null) {
            if (rstable.getStatusLine().getStatusCode() == 200) {
                try {
                    rstable.getEntity().writeTo(sstream);
                    // The whole body is buffered, then decoded into a String with the platform
                    // default charset before parsing.
                    json = new JsonReader(new StringReader(sstream.toString()));
                    // Expects a top-level object and reads only its "mobile" member. For example,
                    // {"mobile":{"versionstr":"x","versioncode":5,"downloadurl":"u"}} stores x, 5
                    // and u, and any other members at either level are skipped.
                    json.beginObject();
                    while (json.hasNext()) {
                        String name = json.nextName();
                        if (name.equals("mobile")) {
                            json.beginObject();
                            while (json.hasNext()) {
                                String mname = json.nextName();
                                if (mname.equals("versionstr")) {
                                    vde.putString("stable_available_vn", json.nextString());
                                } else if (mname.equals("versioncode")) {
                                    vde.putInt("stable_available_vc", json.nextInt());
                                } else if (mname.equals("downloadurl")) {
                                    vde.putString("stable_available_url", json.nextString());
                                } else {
                                    json.skipValue();
                                }
                            }
                        } else {
                            json.skipValue();
                        }
                    }
                    json.endObject();
                } catch (Exception e) {
                    Log.e("IITCmu", e.getMessage());
                    // On any read or parse error the available name and code are reset, so no
                    // notification follows. The download URL is not reset, and a value stored
                    // earlier stays.
                    vde.putString("stable_available_vn", getResources().getString(R.string.none));
                    vde.putInt("stable_available_vc", 0);
                }
            }
        }

        if (rtest != null) {
            // The test response is handled exactly like the stable one, into the test_* keys.
            if (rtest.getStatusLine().getStatusCode() == 200) {
                try {
                    rtest.getEntity().writeTo(tstream);
                    json = new JsonReader(new StringReader(tstream.toString()));
                    json.beginObject();
                    while (json.hasNext()) {
                        String name = json.nextName();
                        if (name.equals("mobile")) {
                            json.beginObject();
                            while (json.hasNext()) {
                                String mname = json.nextName();
                                if (mname.equals("versionstr")) {
                                    vde.putString("test_available_vn", json.nextString());
                                } else if (mname.equals("versioncode")) {
                                    vde.putInt("test_available_vc", json.nextInt());
                                } else if (mname.equals("downloadurl")) {
                                    vde.putString("test_available_url", json.nextString());
                                } else {
                                    json.skipValue();
                                }
                            }
                        } else {
                            json.skipValue();
                        }
                    }
                    json.endObject();
                } catch (Exception e) {
                    Log.e("IITCmu", e.getMessage());
                    vde.putString("test_available_vn", getResources().getString(R.string.none));
                    vde.putInt("test_available_vc", 0);
                }
            }
        }
        hcl.close();

        // commit writes synchronously, so the reads from versionData below see the values just
        // put.
        vde.putLong("checkts", System.currentTimeMillis()).commit();

        // Notifies only when checking is on and the stored installed code is strictly lower. For
        // example, installed 0 (not installed) against available 5 notifies, while equal codes
        // clear any existing notification.
        if (versionData.getBoolean("checkStable", true) &&
            versionData.getInt("stable_installed_vc", 0) < versionData.getInt("stable_available_vc", 0)) {
            Intent iintent =
                new Intent(this, InstallUpdate.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("com.sydelio.hypermeganet.iitcmu.stable", true);
            // The stable and test intents differ only in their extra, which PendingIntent matching
            // ignores. The separate request codes 1337 and 1338 keep them as two distinct
            // PendingIntents.
            PendingIntent pintent = PendingIntent.getActivity(this, 1337, iintent, 0);

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.iitcnoti)
                .setContentTitle(getResources().getString(R.string.stable_noti_title))
                .setContentText(getResources().getString(R.string.noti_text) + " " +
                    versionData.getString("stable_available_vn", ""))
                .setContentInfo(getResources().getString(R.string.noti_click))
                .setContentIntent(pintent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager mNotiMan =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same id replaces an earlier stable notification. InstallUpdate and
            // MainActivity.onClick cancel this id.
            mNotiMan.notify(1337, mBuilder.build());
        } else {
            NotificationManager mNotiMan =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cleared whenever checking is off or no newer code is known, so a stale notification
            // does not linger after an update.
            mNotiMan.cancel(1337);

        }
        // Same rule for the test build: checkTest must be on and test_installed_vc below
        // test_available_vc.
        if (versionData.getBoolean("checkTest", true) &&
            versionData.getInt("test_installed_vc", 0) < versionData.getInt("test_available_vc", 0)) {
            Intent iintent =
                new Intent(this, InstallUpdate.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("com.sydelio.hypermeganet.iitcmu.stable", false);
            // Request code 1338 and the false extra make the notification open InstallUpdate with
            // the test download URL.
            PendingIntent pintent = PendingIntent.getActivity(this, 1338, iintent, 0);

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.iitcnoti)
                .setContentTitle(getResources().getString(R.string.test_noti_title))
                .setContentText(getResources().getString(R.string.noti_text) + " " +
                    versionData.getString("test_available_vn", ""))
                .setContentInfo(getResources().getString(R.string.noti_click))
                .setContentIntent(pintent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager mNotiMan =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotiMan.notify(1338, mBuilder.build());
        } else {
            NotificationManager mNotiMan =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cleared when test checking is off or no newer test code is stored.
            mNotiMan.cancel(1338);

        }

        // Sent only after every value is committed, so the fragment's UpdVersionData reads the
        // finished data.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("iitcmu"));

        wl.release();
    }
}
