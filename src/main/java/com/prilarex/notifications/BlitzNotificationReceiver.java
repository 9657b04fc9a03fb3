/*
 * Rebuilds a notification from the string and int extras on a fired alarm intent and shows it at
 * once. It does this through BlitzNotificationManager.notify, which needs no manager instance.
 */
package com.prilarex.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm of a scheduled notification: shows it from the extras that
 * BlitzNotificationManager.postNotification put in the intent.
 */
public class BlitzNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The progress maximum and value are fixed at 0 and 0 because the extras carry none. A
        // missing icon extra becomes 0, and any missing string extra arrives as null.
        BlitzNotificationManager.notify(context,
                intent.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_INTENT_ACTIVITY),
                intent.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_INTENT_ID),
                intent.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_INTENT_TITLE),
                intent.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_INTENT_TEXT),
                intent.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_INTENT_PAYLOAD),
                0, 0,
                intent.getIntExtra(BlitzNotificationManager.KEY_NOTIFICATION_INTENT_ICON_ID, 0));
    }
}
