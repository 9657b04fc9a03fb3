package o;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The side-channel manager: its handler takes message 0 with a k_2 and keeps the task queued for
 * a side-channel listener. Only notifications whose extras set "android.support.useSideChannel"
 * come here.
 */
public class n_2 implements Handler.Callback {
    private static final int MSG_QUEUE_TASK = 0;

    final Queue<k_2> tasks = new ArrayDeque<>();
    public final Handler b;

    public n_2(final Context context) {
        b = new Handler(context.getMainLooper(), this);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if (msg.what == MSG_QUEUE_TASK) {
            tasks.add((k_2) msg.obj);
            return true;
        }
        return false;
    }
}
