package com.google.android.gms.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Static helpers for notification channels, which exist from API 26.
 */
public final class a_2 {
    private a_2() {}

    /** Called before the channel helpers; there is nothing to prepare. */
    public static void p() {}

    public static NotificationChannel h(final String id, final String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Makes the channel silent. */
    public static void r(final NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
