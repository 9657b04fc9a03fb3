package o;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Wraps the system NotificationManager, with the side-channel manager shared by all instances.
 */
public class p_2 {
    /** Guards the creation of f and the enqueueing of tasks on it. */
    public static final Object e = new Object();
    public static n_2 f;

    public final NotificationManager a;

    public p_2(final Context context) {
        a = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
