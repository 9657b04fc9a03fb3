/*
 * Robolectric tests for BlitzActivity. The first test checks that the package's launch intent
 * resolves to BlitzActivity, then drives it through its controller. It also checks that only
 * listeners still registered at dispatch time hear new intents and permission results. The second
 * test swaps in a SecurityManager so that System.exit is recorded instead of ending the JVM. It
 * then checks the alarm that Relauncher.relaunch leaves behind: an RTC alarm about 500 ms ahead
 * whose PendingIntent starts BlitzActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.prilarex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlitzActivityTest {
    @Test
    public void startsFromTheLauncherAndHandsCallsToRegisteredListeners() {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prilarex.core");
        // The manifest must declare BlitzActivity as the launcher entry for this package, or
        // launch is null and this line throws.
        assertEquals(BlitzActivity.class.getName(), launch.getComponent().getClassName());
        final ActivityController<BlitzActivity> controller = Robolectric.buildActivity(BlitzActivity.class, launch).setup();
        final BlitzActivity activity = controller.get();

        final List<String> heard = new ArrayList<>();
        final BlitzActivity.NewIntentListener kept = intent -> heard.add("kept " + intent.getAction());
        final BlitzActivity.NewIntentListener dropped = intent -> heard.add("dropped " + intent.getAction());
        final BlitzActivity.OnRequestPermissionsResultListener results =
                (code, permissions, grants) -> heard.add("result " + permissions[0] + " " + grants[0]);
        activity.registerNewIntentListener(kept);
        activity.registerNewIntentListener(dropped);
        activity.registerOnRequestPermissionsResultListener(results);
        // Removing dropped before any dispatch means only "kept tap" can appear; the order of the
        // expected list also proves the intent came before the result.
        activity.unregisterNewIntentListener(dropped);

        controller.newIntent(new Intent("tap"));
        activity.onRequestPermissionsResult(1, new String[]{"p"}, new int[]{0});
        activity.unregisterOnRequestPermissionsResultListener(results);
        // The "q" result comes after unregistering, so it must leave no entry; the result listener
        // heard only the "p" call.
        activity.onRequestPermissionsResult(1, new String[]{"q"}, new int[]{0});

        assertEquals(List.of("kept tap", "result p 0"), heard);
    }

    @Test
    public void relaunchSetsAnAlarmToRestartTheActivityThenExits() {
        final BlitzActivity activity = Robolectric.buildActivity(BlitzActivity.class).setup().get();
        final List<Integer> exits = new ArrayList<>();
        // The empty checkPermission allows every other check, including installing this manager
        // and later removing it with setSecurityManager(null). Only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(final Permission permission) {
            }

            @Override
            public void checkExit(final int status) {
                // The status is recorded before throwing, so the assertion below sees [0] even
                // though the exit never happens.
                exits.add(status);
                throw new SecurityException("the test keeps the process");
            }
        });
        final long before = System.currentTimeMillis();
        try {
            Relauncher.relaunch(activity);
        } finally {
            // The finally removes the manager even if relaunch throws, so the override does not
            // reach later tests.
            System.setSecurityManager(null);
        }

        assertEquals(List.of(0), exits);
        final ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger must lie in the window [before + 500, now + 500]. A trigger of call time
        // plus 500 ms fits, whatever moment during the call it was taken.
        assertTrue(alarm.getTriggerAtMs() >= before + 500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 500);
        final ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isActivityIntent());
        assertEquals(BlitzActivity.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        // Masking checks that CLEAR_TOP is set while allowing any other flags alongside it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, operation.getSavedIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
