/*
 * Downloads an update package from a URL stored in the "versionData" preferences and hands it to
 * the system package installer, showing an ad and an optional animation while it works. onResume
 * reads the launching intent's extra to pick the stable or test URL, starts one UpdTask and
 * removes the matching notification. UpdTask waits, fetches the file into the app's files
 * directory, then in onPostExecute either opens the installer or shows a no-connection toast, and
 * finishes the activity in both cases. updTask is created once per activity instance, so later
 * resumes never start a second download.
 */
package com.sydelio.hypermeganet.iitcmu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class InstallUpdate extends ActionBarActivity {
    SharedPreferences defPrefs;
    private AdView adView;
    private UpdTask updTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // onResume reads the same preference again to decide whether to look up and start the
        // animated image view.
        if (defPrefs.getBoolean("pref_dancing_jesus", false))
            setContentView(R.layout.activity_install_jesus);
        else
            setContentView(R.layout.activity_install_update);

        // MainActivity builds the same request; the emulator and the two listed devices are
        // registered as test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("BB0345D2A5B19B3CF34FF6C7A37AF0A4")
                .addTestDevice("895773A2DEF129D7A9A16CB1392F8DDC")
                .addKeyword("Ingress")
                .setGender(AdRequest.GENDER_MALE)
                .build();
        adView = (AdView)this.findViewById(R.id.installAd);
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_install_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the download URL as its only parameter and reports success as a Boolean. It is an
     * inner class so it can call the activity's openFileOutput, startActivity and finish.
     */
    public class UpdTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... s) {
            boolean status = true;

            AndroidHttpClient hcl = AndroidHttpClient.newInstance("IITCmu");
            try {
                // Fixed seven-second pause before the request. An interrupt is only logged, and
                // the download still goes ahead.
                Thread.sleep(7000);
            } catch (Exception e) {
                Log.w("IITCmu", e.getMessage());
            }
            try {
                HttpResponse apkRsp = hcl.execute(new HttpGet(s[0]));
                // Any status other than 200 counts as failure, and nothing is written.
                status = apkRsp.getStatusLine().getStatusCode() == 200;
                // A cancel from onDestroy only takes effect at this check, after the request has
                // already run. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                // nothing is installed.
                if (status && !isCancelled()) {
                    // Uses a fixed name, so each download overwrites the last one.
                    // getFileStreamPath in onPostExecute resolves the same name.
                    FileOutputStream fos = openFileOutput("iitc.apk", MODE_WORLD_READABLE);
                    try {
                        apkRsp.getEntity().writeTo(fos);
                    } finally {
                        // The stream is closed in finally, so a failed write still releases it;
                        // the exception then reaches the outer catch and makes status false.
                        fos.close();
                    }
                }
            } catch (Exception e) {
                Log.e("IITCmu", e.getMessage());
                status = false;
            }
            // Both try blocks catch every exception before this line, so the client is closed on
            // every path.
            hcl.close();

            return status;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Runs on the UI thread with the result of doInBackground. For example, a 404 response
            // gives false here and only the toast appears.
            if (ok) {
                Intent iintent = new Intent(Intent.ACTION_VIEW)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setDataAndType(Uri.parse("file://" + getFileStreamPath("iitc.apk")),
                                "application/vnd.android.package-archive");
                startActivity(iintent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
            }
            // The activity finishes after either outcome, so each instance makes at most one
            // download attempt.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

        // Follows the same preference as the layout choice in onCreate. A missing view, or a
        // drawable that is not an AnimationDrawable, is caught and logged rather than thrown.
        if (defPrefs.getBoolean("pref_dancing_jesus", false)) {
            try {
                ImageView img = (ImageView)findViewById(R.id.jesus_view);
                img.setImageResource(R.drawable.jesus);
                AnimationDrawable jesus = (AnimationDrawable) img.getDrawable();
                jesus.start();
            } catch (Exception e) {
                Log.e("IITCmu", e.getMessage());
            }
        }

        // An AsyncTask can run only once, and a resume after a pause must not start another
        // download, so an existing task ends setup here.
        if (updTask != null)
            return;
        updTask = new UpdTask();

        NotificationManager notiMan =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The extra defaults to true, so an intent without it downloads the stable build.
        // VersionChecker sets it to false for the test notification.
        if (getIntent().getBooleanExtra("com.sydelio.hypermeganet.iitcmu.stable", true)) {

            // stable
            String url = getSharedPreferences("versionData", Context.MODE_PRIVATE)
                    .getString("stable_available_url", "");
            updTask.execute(url);
            // Removes the stable update notification that VersionChecker posts under id 1337.
            notiMan.cancel(1337);
        } else {

            // test
            String url = getSharedPreferences("versionData", Context.MODE_PRIVATE)
                    .getString("test_available_url", "");
            updTask.execute(url);
            // Removes the test update notification that VersionChecker posts under id 1338.
            notiMan.cancel(1338);
        }
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt the worker thread, so the task only sees the request at
        // its isCancelled check after the download.
        if (updTask != null)
            updTask.cancel(false);
        adView.destroy();
        super.onDestroy();
    }
}
