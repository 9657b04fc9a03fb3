package o;

import android.app.Notification;

/**
 * A notify task queued for the side channel.
 */
public class k_2 {
    final String packageName;
    final String tag;
    final Notification notification;

    public k_2(final String packageName, final String tag, final Notification notification) {
        this.packageName = packageName;
        this.tag = tag;
        this.notification = notification;
    }
}
