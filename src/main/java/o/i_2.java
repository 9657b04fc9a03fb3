package o;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * The notification builder that BlitzNotificationManager fills field by field. a() builds the
 * platform Notification on the channel given at construction.
 */
public class i_2 {
    /** Longer texts are cut to this many characters. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;

    /** The notification whose icon, flags and sound settings the caller sets directly. */
    public final Notification s_3 = new Notification();
    public int p;
    public CharSequence e;
    public CharSequence f;
    public h_2 j;
    public PendingIntent g;
    public int k;
    public int l;
    public boolean m;
    public int h;

    public i_2(final Context context, final String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence c(final CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public Notification a() {
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setWhen(s_3.when)
                .setSmallIcon(s_3.icon)
                .setColor(p)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setProgress(l, k, m)
                .setPriority(h);
        if (j != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(j.e));
        }
        final Notification notification = builder.build();
        notification.flags |= s_3.flags;
        notification.sound = s_3.sound;
        notification.audioStreamType = s_3.audioStreamType;
        notification.audioAttributes = s_3.audioAttributes;
        return notification;
    }
}
