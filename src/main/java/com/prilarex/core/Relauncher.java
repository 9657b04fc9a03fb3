/*
 * Restarts the calling activity by arming a one-shot alarm for the same activity class and then
 * ending the process, so the alarm starts it in a fresh process. Any exception thrown before the
 * exit is logged and leaves the process running.
 */
package com.prilarex.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class Relauncher {
    // Schedules the activity to start again shortly, then kills the current process.
    public static void relaunch(Activity activity) {
        try {
            Intent restartIntent = new Intent(activity, activity.getClass());
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 49568, so
            // repeated calls leave only one pending relaunch.
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                activity, 49568, restartIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
            );
            final AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake a sleeping device; the 500 ms delay lets
            // the exit finish before the activity starts.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, pendingIntent);
            // The catch below only reports failures from the steps before this exit.
            System.exit(0);
        } catch (Exception e) {
            Log.e("BLITZ", String.format("Relaunch failed: %s", e));
        }
    }

    public Relauncher() {}
}
