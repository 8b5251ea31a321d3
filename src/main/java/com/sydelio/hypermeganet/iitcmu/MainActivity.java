/*
 * Main screen that shows installed and available versions of the stable and test builds, lets the
 * user switch checking on or off for each, and schedules the background check. VersionChecker
 * writes its results to the "versionData" preferences, then sends a local "iitcmu" broadcast.
 * PlaceholderFragment listens for that broadcast while started and, also on every resume, runs
 * UpdVersionData to read those preferences off the UI thread and fill the text views. The refresh
 * menu item starts VersionChecker at once, and onResume re-arms its repeating alarm. The checkbox
 * handler writes the same checkStable and checkTest flags that VersionChecker reads before posting
 * notifications.
 */
package com.sydelio.hypermeganet.iitcmu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.Date;

public class MainActivity extends ActionBarActivity {
    protected SharedPreferences defPrefs;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding it again would give a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        defPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Same request as in InstallUpdate: emulator and two registered test devices, one keyword
        // and a gender hint.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("BB0345D2A5B19B3CF34FF6C7A37AF0A4")
                .addTestDevice("895773A2DEF129D7A9A16CB1392F8DDC")
                .addKeyword("Ingress")
                .setGender(AdRequest.GENDER_MALE)
                .build();
        adView = (AdView)this.findViewById(R.id.mainAd);
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_refresh:
                try {
                    // startService returns null when the service cannot be resolved, so
                    // getClassName then throws. The exception is logged and the item is reported
                    // as not handled.
                    this.startService(new Intent(this, VersionChecker.class)).getClassName();
                } catch (Exception e) {
                    Log.w("IITCmu", e.getMessage());
                    return false;
                }
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static nested fragment, so the system can recreate it through the empty public constructor.
     * It holds the host activity and the "versionData" preferences only between onAttach and
     * onDetach.
     */
    public static class PlaceholderFragment extends Fragment {
        Activity parAct = null;
        SharedPreferences versionData = null;
        /**
         * Created with the fragment and registered only between onStart and onStop, so broadcasts
         * are handled only while the fragment is started.
         */
        BroadcastReceiver recv = new Recv();

        public PlaceholderFragment() {
        }

        public class Recv extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent ) {
                // The intent's contents are ignored; each broadcast simply starts a fresh read of
                // the stored data.
                new UpdVersionData().execute();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity act) {
            super.onAttach(act);
            parAct = act;
            // The same private preferences file that VersionChecker writes and
            // MainActivity.onClick updates.
            versionData = act.getSharedPreferences("versionData", Context.MODE_PRIVATE);
        }
        
        @Override
        public void onDetach() {
            super.onDetach();
            parAct = null;
            versionData = null;
        }
        
        @Override
        public void onStart() {
            super.onStart();
            // Registration here is paired with unregistering in onStop. The checkboxes default to
            // true, matching the defaults VersionChecker uses for these flags.
            LocalBroadcastManager.getInstance(parAct).registerReceiver(recv, new IntentFilter("iitcmu"));
            ((CheckBox)parAct.findViewById(R.id.checkStable)).setChecked(versionData.getBoolean("checkStable", true));
            ((CheckBox)parAct.findViewById(R.id.checkTest)).setChecked(versionData.getBoolean("checkTest", true));
        }
        
        @Override
        public void onStop() {
            super.onStop();
            LocalBroadcastManager.getInstance(parAct).unregisterReceiver(recv);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes on every resume as well as on broadcasts, so values written while the
            // screen was hidden appear on return.
            new UpdVersionData().execute();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * An inner class so onPostExecute sees the fragment's current parAct. ivd takes the
         * preferences when the task is created, so doInBackground still has them if onDetach
         * clears versionData in the meantime.
         */
        public class UpdVersionData extends AsyncTask <Void, Void, String[]> {
            SharedPreferences ivd = versionData;

            @Override
            protected String[] doInBackground(Void... v) {
                // Index order is installed stable, available stable, installed test, available
                // test, then the formatted check time. onPostExecute depends on this order.
                String[] versions = new String[5];

                versions[0] = ivd.getString("stable_installed_vn", "");
                versions[1] = ivd.getString("stable_available_vn", "");
                versions[2] = ivd.getString("test_installed_vn", "");
                versions[3] = ivd.getString("test_available_vn", "");
                // Before any check has been stored, the default 0 formats as the epoch instant in
                // the device's time zone.
                versions[4] = DateFormat.getDateTimeInstance().format(
                    new Date(ivd.getLong("checkts", 0)));

                return versions;
            }

            @Override
            protected void onPostExecute(String[] versions) {
                // The fragment may have been detached while the task ran. There is then no
                // activity to update, and the result is dropped.
                if (parAct == null)
                    return;
                ((TextView)parAct.findViewById(R.id.installed_stable_ver)).setText(versions[0]);
                ((TextView)parAct.findViewById(R.id.available_stable_ver)).setText(versions[1]);
                ((TextView)parAct.findViewById(R.id.installed_test_ver)).setText(versions[2]);
                ((TextView)parAct.findViewById(R.id.available_test_ver)).setText(versions[3]);
                ((TextView)parAct.findViewById(R.id.check_ts)).setText(versions[4]);
            }
        }
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();

        Intent sintent = new Intent(this, VersionChecker.class);
        // Request code 1339 and an intent for the same service are also used in OnBoot. The two
        // PendingIntents therefore match, and the cancel below removes an alarm set by either.
        PendingIntent pintent = PendingIntent.getService(this, 1339, sintent, 0);
        AlarmManager aMan = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        aMan.cancel(pintent);
        // A trigger time of 0 elapsed-realtime is already past, so the first check fires right
        // away. The preference holds seconds; for example, the default "7200" gives 7,200,000 ms,
        // a two-hour interval.
        aMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0,
                Integer.parseInt(defPrefs.getString("pref_check_frequency", "7200")) * 1000, pintent);
    }

    @Override 
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Serves both checkboxes, told apart by view id. Each flag is committed synchronously before
     * any notification is removed.
     */
    public void onClick(View view) {
        Log.i("IITCmu", "clicked");
        boolean checked = ((CheckBox)view).isChecked();

        switch(view.getId()) {
            case R.id.checkStable:
                getSharedPreferences("versionData", Context.MODE_PRIVATE)
                        .edit().putBoolean("checkStable", checked).commit();
                // Unchecking removes the stable notification (id 1337) at once. VersionChecker
                // will not post it again while the flag stays false.
                if (!checked) {
                    NotificationManager mNotiMan =
                            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotiMan.cancel(1337);
                }
                break;
            case R.id.checkTest:
                getSharedPreferences("versionData", Context.MODE_PRIVATE)
                        .edit().putBoolean("checkTest", checked).commit();
                // Same for the test build: its notification id 1338 is removed as soon as checking
                // is switched off.
                if (!checked) {
                    NotificationManager mNotiMan =
                            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotiMan.cancel(1338);
                }
                break;
        }
    }
}
