/*
 * Relays this activity's new intents and permission-request results to listener lists that other
 * code registers and unregisters at any time. Each list is a CopyOnWriteArrayList, so a dispatch
 * loop walks a snapshot taken when it starts. A listener can therefore add or remove listeners
 * from inside its own callback without breaking the loop. The permission helpers send every
 * request under one fixed request code, and the answer comes back through
 * onRequestPermissionsResult to every registered result listener.
 */
package com.prilarex.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's activity. It hands new intents and permission results on to the listeners that are
 * registered at that moment.
 */
public class BlitzActivity extends Activity {
    public interface NewIntentListener {
        void onNewIntent(Intent intent);
    }

    public interface OnRequestPermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Every request uses code 1, so listeners cannot tell one request from another by the code
     * they receive.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * The copy-on-write list lets a listener unregister itself during onNewIntent without a
     * ConcurrentModificationException; the listener removed that way still gets the current call.
     */
    private final List<NewIntentListener> newIntentListeners = new CopyOnWriteArrayList<>();
    private final List<OnRequestPermissionsResultListener> permissionsResultListeners = new CopyOnWriteArrayList<>();

    public void registerNewIntentListener(final NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public void unregisterNewIntentListener(final NewIntentListener listener) {
        newIntentListeners.remove(listener);
    }

    public void registerOnRequestPermissionsResultListener(final OnRequestPermissionsResultListener listener) {
        permissionsResultListeners.add(listener);
    }

    public void unregisterOnRequestPermissionsResultListener(final OnRequestPermissionsResultListener listener) {
        permissionsResultListeners.remove(listener);
    }

    public boolean checkPermissionGranted(final String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when Android is asked, the answer then arriving through
     * onRequestPermissionsResult, and false when the permission is held already.
     */
    public boolean requestPermission(final String permission) {
        if (checkPermissionGranted(permission)) {
            return false;
        }
        // Only the single permission is asked for; the result arrives later, and only on this
        // activity's instance.
        requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE);
        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // The platform handler runs before the listeners. getIntent() is not updated here, so
        // listeners must use the intent argument.
        super.onNewIntent(intent);
        for (NewIntentListener listener : newIntentListeners) {
            listener.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every listener gets every result unfiltered, whatever the requestCode, so each listener
        // must check the code and permissions itself.
        for (OnRequestPermissionsResultListener listener : permissionsResultListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
