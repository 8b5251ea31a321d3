/*
 * Re-arms the background version check when its broadcast arrives: it starts one check at once and
 * sets the repeating alarm, which first fires a minute later. A partial wake lock is held across
 * these calls and released before onReceive returns.
 */
package com.sydelio.hypermeganet.iitcmu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class OnBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IITCmu");
        wl.acquire();
        
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A null result from startService makes getClassName throw. That is only logged, and
            // the alarm is still set.
            context.startService(new Intent(context, VersionChecker.class)).getClassName();
        } catch (Exception e) {
            Log.w("IITCmu", e.getMessage());
        }
        Intent sintent = new Intent(context, VersionChecker.class);
        // The same request code and intent as in MainActivity.onResume, so either one's cancel
        // replaces the alarm set by the other.
        PendingIntent pintent = PendingIntent.getService(context, 1339, sintent, 0);
        AlarmManager aMan = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        aMan.cancel(pintent);
        aMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 60 * 1000,
            Integer.parseInt(defPrefs.getString("pref_check_frequency", "7200")) * 1000, pintent);

        wl.release();
    }
}
