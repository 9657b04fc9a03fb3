/*
 * Robolectric tests for BlitzNotificationManager on a fresh BlitzActivity built in the @Before
 * method. Its native callbacks are replaced by a shadow that appends "name(arguments)" to the
 * static NativeEngine.received list. The tests cover immediate and alarm-delayed posting with the
 * channel the progress values select, cancelling one or all notifications, and tap intents
 * reaching the native side. They also cover startup extras read from a launch intent, the
 * permission check and request round trip, opening the settings screen, and callbacks falling
 * silent after shutdown. Shown notifications are looked up by tag (the notification id) and
 * numeric id 0, and alarms through the shadow AlarmManager.
 */
package com.prilarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.prilarex.core.BlitzActivity;
import com.prilarex.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlitzNotificationManagerTest {
    /**
     * This is the permission name itself, given as a string literal.
     */
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private ActivityController<BlitzActivity> controller;
    private BlitzActivity activity;
    private BlitzNotificationManager manager;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        // The received list is static and shared by all tests, so it must be emptied before each
        // one.
        NativeEngine.received.clear();
        controller = Robolectric.buildActivity(BlitzActivity.class).setup();
        activity = controller.get();
        // The second argument, 7L, comes back as the first argument of
        // onPermissionRequestFinished, for example "onPermissionRequestFinished(7, true)".
        manager = new BlitzNotificationManager(activity, 7L);
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private Intent tapIntent(final String id) {
        // A notification is found by tag equal to its id and numeric id 0. Its contentIntent's
        // saved intent is what a tap would start.
        return shadowOf(notifications.getNotification(id, 0).contentIntent).getSavedIntent();
    }

    @Test
    public void postNowShowsTheNotificationOnTheChannelItsProgressSelects() {
        // The arguments are id, title, text, payload, progress maximum, progress value and delay
        // in seconds. "n2" passes 100 and 50 and expects a progress of 50 out of a maximum of 100.
        manager.postNotification("n1", "Title", "Text", "pay", 0, 0, 0);
        manager.postNotification("n2", "Download", "Half", "p2", 100, 50, 0);

        final Notification shown = notifications.getNotification("n1", 0);
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Icon id 0 falls back to the platform's default app icon.
        assertEquals(android.R.mipmap.sym_def_app_icon, shown.getSmallIcon().getResId());
        assertEquals(0xFF000000, shown.color);
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
        // With maximum and value both 0, the normal channel is chosen; "n2", with a maximum of
        // 100, lands on the progress channel.
        assertEquals("com.prilarex.notifications.normal_id", shown.getChannelId());
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        final Intent tap = tapIntent("n1");
        assertEquals(BlitzActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("n1", tap.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_ID));
        assertEquals("pay", tap.getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_PAYLOAD));

        final Notification progress = notifications.getNotification("n2", 0);
        assertEquals("com.prilarex.notifications.progress_id", progress.getChannelId());
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        final NotificationManager system = activity.getSystemService(NotificationManager.class);
        // The progress channel is silent while the normal one keeps a sound.
        assertNull(system.getNotificationChannel("com.prilarex.notifications.progress_id").getSound());
        assertNotNull(system.getNotificationChannel("com.prilarex.notifications.normal_id").getSound());
    }

    @Test
    public void postWithDelayShowsItWhenTheAlarmFiresAndNegativeDelayShowsNothing() {
        // A delay of 60 becomes an elapsed-realtime wakeup alarm 60 000 ms ahead, so the seconds
        // are multiplied by 1000.
        manager.postNotification("later", "Title", "Text", "pay", 0, 0, 60);
        // With a delay of -1 nothing is shown now, and after the one alarm fires only "later" is
        // shown.
        manager.postNotification("never", "Title", "Text", "pay", 0, 0, -1);

        assertEquals(0, notifications.size());
        final ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the broadcast from the fired alarm reach
        // BlitzNotificationReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        assertEquals("Title", notifications.getNotification("later", 0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The payload survived the trip through the alarm intent's extras into the new tap intent.
        assertEquals("pay", tapIntent("later").getStringExtra(BlitzNotificationManager.KEY_NOTIFICATION_PAYLOAD));
    }

    @Test
    public void cancelOneCancelsAPendingAlarmOrRemovesAShownNotification() {
        manager.postNotification("later", "Title", "Text", "pay", 0, 0, 60);
        manager.postNotification("now", "Title", "Text", "pay", 0, 0, 0);

        manager.cancelNotification("later");
        manager.cancelNotification("now");

        // No alarm remains, so cancelling "later" removed its pending alarm and cancelling "now"
        // removed the shown notification.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.size());
    }

    @Test
    public void cancelAllCancelsEveryIdRecordedBeforeARestart() {
        manager.postNotification("a", "Title", "Text", "pay", 0, 0, 60);
        manager.postNotification("b", "Title", "Text", "pay", 0, 0, 120);
        // After shutdown, a second manager with a different pointer must cancel both alarms,
        // although it never posted them itself.
        manager.shutdown();

        new BlitzNotificationManager(activity, 8L).cancelAllNotifications();

        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void tapReachesTheNativeSideAndALaunchFromATapKeepsItsIdAndPayload() throws Exception {
        manager.postNotification("n1", "Title", "Text", "pay", 0, 0, 0);
        final Intent tap = tapIntent("n1");

        // A new intent without notification extras causes no callback; only the tap intent
        // produces one.
        controller.newIntent(new Intent(activity, BlitzActivity.class));
        controller.newIntent(tap);
        assertEquals(List.of("onNotificationClick(n1, pay)"), NativeEngine.received);

        // A fresh activity launched with the tap intent gives the new manager its id and payload
        // at construction. These are read through reflection because the fields are private.
        final BlitzActivity launched = Robolectric.buildActivity(BlitzActivity.class, tap).setup().get();
        final BlitzNotificationManager startup = new BlitzNotificationManager(launched, 9L);
        assertEquals("n1", field(startup, "startupNotificationId"));
        assertEquals("pay", field(startup, "startupNotificationPayload"));
    }

    private static Object field(final Object owner, final String name) throws Exception {
        final java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void permissionIsCheckedRequestedAndItsAnswerReachesTheNativeSide() {
        // Robolectric grants nothing by default, so the check fails and the request is made.
        assertFalse(manager.checkPermissionGranted());
        assertTrue(manager.requestPermission());
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The answer reported is false, which follows the POST_NOTIFICATIONS entry at index 1
        // rather than the first entry, for "other".
        activity.onRequestPermissionsResult(1, new String[]{"other", POST_NOTIFICATIONS}, new int[]{0, -1});
        // The grant is applied before the second result, so both that result and the later
        // checkPermissionGranted see it as granted.
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[]{POST_NOTIFICATIONS}, new int[]{0});

        assertTrue(manager.checkPermissionGranted());
        // Once the permission is held, requestPermission returns false, as
        // BlitzActivity.requestPermission does.
        assertFalse(manager.requestPermission());
        assertEquals(List.of("onPermissionRequestFinished(7, false)", "onPermissionRequestFinished(7, true)"),
                NativeEngine.received);
    }

    @Test
    public void openNotificationSettingsStartsTheAppsSettingsScreen() {
        manager.openNotificationSettings();

        // The settings intent must name this app's package in EXTRA_APP_PACKAGE.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.prilarex.core", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void afterShutdownNoCallbackReachesTheNativeSide() {
        manager.postNotification("n1", "Title", "Text", "pay", 0, 0, 0);
        // Shutdown is expected to drop the manager's listeners, so neither the tap nor the
        // permission result below reaches the native side.
        manager.shutdown();

        controller.newIntent(tapIntent("n1"));
        activity.onRequestPermissionsResult(1, new String[]{POST_NOTIFICATIONS}, new int[]{0});

        assertEquals(List.of(), NativeEngine.received);
    }
}
