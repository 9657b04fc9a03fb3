/*
 * The start command's example (not part of the test run): Robolectric, the host here, launches
 * the app's activity; then, in the native engine's role, it creates a BlitzNotificationManager
 * for that activity, posts one notification and prints what Android shows.
 */
package com.prilarex.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.provider.FirebaseInitProvider;
import com.prilarex.core.BlitzActivity;
import com.prilarex.notifications.BlitzNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.prilarex.core.firebaseinitprovider");
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prilarex.core");
        final BlitzActivity activity = Robolectric.buildActivity(BlitzActivity.class, launch).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());

        final BlitzNotificationManager manager = new BlitzNotificationManager(activity, 1L);
        manager.postNotification("hello", "Hello", "Posted by the native side", "greeting", 0, 0, 0);
        for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            final Notification notification = shown.getNotification();
            System.out.println("Shown: tag=" + shown.getTag()
                    + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " channel=" + notification.getChannelId());
        }
    }
}
