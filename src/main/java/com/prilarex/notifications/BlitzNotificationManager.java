/*
 * Shows local notifications for a BlitzActivity, either at once or after a delay in seconds
 * through an AlarmManager broadcast to BlitzNotificationReceiver, and reports notification taps
 * and POST_NOTIFICATIONS permission results to native code. The constructor registers the instance
 * as the activity's new-intent and permission-result listener, and shutdown removes both. Ids of
 * posted notifications are stored as a JSON array in private SharedPreferences so that
 * cancelAllNotifications can find them later; postNotification adds an id, and notify and
 * cancelNotification remove it. Each PendingIntent uses the id's hashCode as its request code,
 * which lets cancelling find the one made when scheduling.
 */
package com.prilarex.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.prilarex.core.BlitzActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class BlitzNotificationManager implements BlitzActivity.NewIntentListener, BlitzActivity.OnRequestPermissionsResultListener {
    /**
     * KEY_NOTIFICATION_ID and KEY_NOTIFICATION_PAYLOAD are extras on the activity-launch intent
     * built by notify; the KEY_NOTIFICATION_INTENT_* keys are extras on the broadcast intent built
     * by postNotification.
     */
    public static final String KEY_NOTIFICATION_ID             = "com.prilarex.notifications.id";
    public static final String KEY_NOTIFICATION_INTENT_ACTIVITY    = "com.prilarex.notifications.activity";
    public static final String KEY_NOTIFICATION_INTENT_ICON_ID     = "com.prilarex.notifications.intent_icon_id";
    public static final String KEY_NOTIFICATION_INTENT_ID          = "com.prilarex.notifications.intent_id";
    public static final String KEY_NOTIFICATION_INTENT_PAYLOAD     = "com.prilarex.notifications.intent_payload";
    public static final String KEY_NOTIFICATION_INTENT_TEXT        = "com.prilarex.notifications.intent_text";
    public static final String KEY_NOTIFICATION_INTENT_TITLE       = "com.prilarex.notifications.intent_title";
    public static final String KEY_NOTIFICATION_PAYLOAD       		= "com.prilarex.notifications.payload";

    /**
     * Opaque handle that is only handed back to the native onPermissionRequestFinished.
     */
    private long implPointer;

    /**
     * ORed into every PendingIntent made here, so the flags used when scheduling and when
     * cancelling match.
     */
    private static final int intentImmutabilityFlag = PendingIntent.FLAG_IMMUTABLE;

    /**
     * Suffix appended to the package name to form the name of the preferences file that holds
     * scheduled ids.
     */
    private static final String TAG_SCHEDULED_NOTIFICATION_IDS = ":scheduled_notifications";

    private BlitzActivity activity;

    /**
     * Id and payload of the notification whose tap launched the activity; both stay null if the
     * launch intent carried no notification id.
     */
    private String startupNotificationId;
    private String startupNotificationPayload;

    private int iconResourceId;
    
    /**
     * Implemented natively; called from onNewIntent with the tapped notification's id and payload.
     */
    public static native void onNotificationClick(String id, String payload);
    public static native void onPermissionRequestFinished(long implPointer, boolean grantedState);

    /**
     * Throws if activity is not a BlitzActivity. The icon is the app's "ic_notification_icon"
     * drawable; getIdentifier returns 0 when no such resource exists, in which case the system
     * default app icon is used.
     */
    public BlitzNotificationManager(final Object activity, final long implPointer) {
        if (!(activity instanceof BlitzActivity)) {
            throw new RuntimeException("Expected BlitzActivity instance");
        }
        this.activity = (BlitzActivity)activity;
        this.activity.registerNewIntentListener(this);
        this.activity.registerOnRequestPermissionsResultListener(this);

        this.implPointer = implPointer;

        final Pair<String,String> notificationData = extractNotificationData(this.activity.getIntent());
        if(notificationData != null) {
            startupNotificationId = notificationData.first;
            startupNotificationPayload = notificationData.second;
        }

        int lRes = this.activity.getResources().getIdentifier("ic_notification_icon", "drawable", this.activity.getPackageName());
        if (lRes == 0) {
            lRes = android.R.mipmap.sym_def_app_icon;
        }
        iconResourceId = lRes;
    }

    /**
     * Reads, changes and rewrites the whole stored set; adding an id that is already present
     * leaves the set unchanged.
     */
    private static void addScheduledNotificationId(final Context context, final String notificationId) {
        final Set<String> notificationIds = getScheduledNotificationIds(context);
        notificationIds.add(notificationId);
        saveScheduledNotificationIds(context, notificationIds);
    }

    /**
     * Returns null when the intent is null or has no id extra; the payload in the pair may be
     * null.
     */
    private Pair<String, String> extractNotificationData(final Intent intent) {
        if(intent != null) {
            final String notificationId = intent.getStringExtra(KEY_NOTIFICATION_ID);
            if(notificationId != null) {
                final String notificationPayload = intent.getStringExtra(KEY_NOTIFICATION_PAYLOAD);
                return new Pair<>(notificationId, notificationPayload);
            }
        }
        return null;
    }

    private static SharedPreferences getNotificationIdSharedPreferences(final Context context) {
        return context.getSharedPreferences(context.getPackageName() +
                        TAG_SCHEDULED_NOTIFICATION_IDS, android.content.Context.MODE_PRIVATE);
    }

    /**
     * A missing "sids" entry defaults to "[]" and gives an empty set. Any parse error is logged
     * and also yields an empty set, so the next save overwrites the bad value.
     */
    private static Set<String> getScheduledNotificationIds(final Context context) {
        try{
            final SharedPreferences prefs = getNotificationIdSharedPreferences(context);
            String sids = prefs.getString("sids", "[]");
            final JSONArray arr = new JSONArray(sids);
            Set<String> ret = new HashSet<>();
            for(int i = 0; i < arr.length() ; i++) {
                ret.add(arr.getString(i));
            }
            return ret;
        }catch(Exception e) {
            Log.e("BLITZ", "Failed to get scheduled notification ids: " + e.toString());
        }
        return new HashSet<>();
    }

    /**
     * Static and given the Context explicitly, so it needs no manager instance. A progress of 0
     * selects the normal channel; any other value selects the progress channel, whose sound is
     * muted, e.g. progress 30 of 100 gives index 1 and "progress_id".
     */
    public static void notify(final Context context, final String className,
                              final String notificationId, final String title, final String text, final String payload,
                              final int maxProgress, final int progress, final int iconId) {
        removeScheduledNotificationId(context, notificationId);

        final String[] CHANNEL_ID = {"com.prilarex.notifications.normal_id", "com.prilarex.notifications.progress_id"};
        final String[] CHANNEL_NAME = {"com.prilarex.notifications.normal", "com.prilarex.notifications.progress"};
        final boolean finished = progress == 0;
        final int id = finished ? 0 : 1;
        final String NOTIFICATION_CHANNEL_ID = CHANNEL_ID[id];
        final String channelName = CHANNEL_NAME[id];
        try {
            final Class targetClazz = Class.forName(className);
            final Intent intent = new Intent(context, targetClazz)
                    .putExtra(KEY_NOTIFICATION_ID, notificationId)
                    .putExtra(KEY_NOTIFICATION_PAYLOAD, payload);
            // The id's hashCode is the request code, so each id gets its own launch PendingIntent,
            // and FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same id.
            final PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | intentImmutabilityFlag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the channel must exist before posting; creating an existing
                // channel again does not reset settings the user changed.
                final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                if(!finished) {
                    channel.setSound(null, null);
                }
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

            notificationBuilder.setSmallIcon(iconId);
            notificationBuilder.setColor(Color.BLACK);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            final NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
            bs.bigText(text);
            notificationBuilder.setStyle(bs);
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setProgress(maxProgress, progress, false);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Before O there are no channels, so sound is muted on the builder itself for progress
            // notifications.
            if(!finished &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setSound(null);
            }

            NotificationManagerCompat lCompat = NotificationManagerCompat.from(context);
            final Notification notification = notificationBuilder.build();
            // The notification id is the tag and 0 the numeric id, so posting the same id again
            // replaces the shown notification; cancelNotification uses the same tag and 0.
            lCompat.notify(notificationId, 0, notification);

        } catch (ClassNotFoundException e) {
            // Target activity class not found: nothing to show
        }
    }

    private static void removeScheduledNotificationId(final Context context, final String notificationId) {
        final Set<String> notificationIds = getScheduledNotificationIds(context);
        notificationIds.remove(notificationId);
        saveScheduledNotificationIds(context, notificationIds);
    }

    private static void saveScheduledNotificationIds(final Context context, Set<String> notificationIds) {
        final SharedPreferences prefs = getNotificationIdSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        // The set is serialized as a JSON array string under "sids", the key
        // getScheduledNotificationIds reads.
        final JSONArray list = new JSONArray(notificationIds);
        editor.putString("sids", list.toString());

        Log.i("BLITZ", "Saving notification ids " + notificationIds);
        // commit writes synchronously and returns false on failure, which is only logged.
        if(!editor.commit()) {
            Log.e("BLITZ", "Failed to commit notification ids " + notificationIds);
        }
    }

    public void cancelAllNotifications() {
        // Iterates a set loaded from preferences, so the removals cancelNotification writes back
        // do not disturb this loop.
        final Set<String> notificationIds = getScheduledNotificationIds(activity);
        Log.i("BLITZ", "Cancelling all notification " + notificationIds);
        for(String notificationId : notificationIds) {
            cancelNotification(notificationId);
        }
    }

    /**
     * The Intent must match the scheduling one in component, request code and the ONE_SHOT and
     * IMMUTABLE flags, because extras play no part in the lookup. With FLAG_NO_CREATE,
     * getBroadcast returns null when nothing is pending.
     */
    public void cancelNotification(String notificationId) {
        // The id is dropped from the stored set first, whether or not a pending alarm is found.
        removeScheduledNotificationId(activity, notificationId);
        final Intent intent = new Intent(activity, BlitzNotificationReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_NO_CREATE | intentImmutabilityFlag);
        if(pendingIntent != null) {
            Log.i("BLITZ", "Cancelling notification " + notificationId + " (" + pendingIntent + ")");
            try {
                // Cancelling the PendingIntent and then the alarm built on it stops a scheduled
                // broadcast from firing.
                pendingIntent.cancel();
            } catch(Exception e) {
                Log.e("BLITZ", "Failed to cancel notification " + notificationId);
            }

            final AlarmManager alarmManager = (AlarmManager)activity.getSystemService(android.content.Context.ALARM_SERVICE);
            if(alarmManager != null)
                alarmManager.cancel(pendingIntent);
        } else {
            // No pending alarm means the notification was shown at once or its alarm already
            // fired, so it is removed from the status bar by its tag and id 0.
            Log.e("BLITZ", "Notification " + notificationId + " PendingIntent not found!");
            NotificationManagerCompat lCompat = NotificationManagerCompat.from(activity);
            lCompat.cancel(notificationId, 0);
        }
        
    }

    public boolean checkPermissionGranted() {
        return activity.checkPermissionGranted("android.permission.POST_NOTIFICATIONS");
    }

    @Override
    public void onNewIntent(final Intent intent) {
        final Pair<String, String> notificationData = extractNotificationData(intent);
        if(notificationData != null) {
            onNotificationClick(notificationData.first, notificationData.second);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        for(int i = 0; i < permissions.length; ++i) {
            if ("android.permission.POST_NOTIFICATIONS".equals(permissions[i])) {
                final boolean grantedState = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                onPermissionRequestFinished(implPointer, grantedState);
                break;
            }
        }
    }

    public void openNotificationSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen open as its own task. The package is
        // passed under several extra keys, including Settings.EXTRA_APP_PACKAGE, so the screen can
        // identify the app.
        final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * The delay is in seconds: 0 shows the notification now, a positive value schedules it, and a
     * negative value shows nothing but still records the id. The id is recorded before either
     * branch; on the immediate path notify removes it again.
     */
    public void postNotification(
            final String notificationId, final String title, final String text, final String payload,
            final int maxProgress, final int progress, final long delay) {

        addScheduledNotificationId(activity, notificationId);

        final String className = activity.getClass().getName();
        if(delay == 0) {
            Log.i("BLITZ", "Showing notification immediately " + notificationId);
            // Show immediately
            notify(activity, className, notificationId, title, text, payload, maxProgress, progress, iconResourceId);
        } else if(delay > 0) {
            // The broadcast carries the id, title, text, payload, activity class name and icon;
            // maxProgress and progress are not included.
            final Intent intent = new Intent(activity, BlitzNotificationReceiver.class)
                    .putExtra(KEY_NOTIFICATION_INTENT_ID, notificationId)
                    .putExtra(KEY_NOTIFICATION_INTENT_TITLE, title)
                    .putExtra(KEY_NOTIFICATION_INTENT_TEXT, text)
                    .putExtra(KEY_NOTIFICATION_INTENT_PAYLOAD, payload)
                    .putExtra(KEY_NOTIFICATION_INTENT_ACTIVITY, className)
                    .putExtra(KEY_NOTIFICATION_INTENT_ICON_ID, iconResourceId);

            // Schedule with a pending intent for later execution.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId.hashCode(), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | intentImmutabilityFlag);
            Log.i("BLITZ", "Scheduling notification " + notificationId + " in " + delay + "s" + "(" + pendingIntent + ")");

            final long SECONDS_TO_MILLIS = 1000; // 1 second = 1000 milliseconds
            // Time since boot is used, so changing the wall clock does not move the alarm; e.g.
            // delay 5 gives elapsedRealtime plus 5000 ms. ELAPSED_REALTIME_WAKEUP wakes the
            // device, though set may be delivered inexactly.
            final long when = SystemClock.elapsedRealtime() + delay * SECONDS_TO_MILLIS;
            final AlarmManager alarmManager = (AlarmManager)activity.getSystemService(android.content.Context.ALARM_SERVICE);
            if(alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntent);
            }
        }
    }

    public boolean requestPermission() {
        return activity.requestPermission("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Stops the activity from delivering new intents and permission results to this instance; the
     * instance keeps its activity reference.
     */
    public void shutdown() {
        activity.unregisterOnRequestPermissionsResultListener(this);
        activity.unregisterNewIntentListener(this);
    }
}
