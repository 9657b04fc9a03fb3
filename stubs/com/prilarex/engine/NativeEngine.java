/*
 * Stand-in for the app's native engine, which cannot run here: no JNI library is built.
 * Registered in robolectric.properties as the shadow of BlitzNotificationManager, it receives the
 * engine's two native callbacks, keeps and prints them; nothing more.
 */
package com.prilarex.engine;

import com.prilarex.notifications.BlitzNotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(BlitzNotificationManager.class)
public class NativeEngine {
    /** The callbacks received, in order, as "name(arguments)". */
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void onNotificationClick(String id, String payload) {
        receive("onNotificationClick(" + id + ", " + payload + ")");
    }

    @Implementation
    protected static void onPermissionRequestFinished(long implPointer, boolean grantedState) {
        receive("onPermissionRequestFinished(" + implPointer + ", " + grantedState + ")");
    }

    private static void receive(final String call) {
        System.out.println("native side received " + call);
        received.add(call);
    }
}
