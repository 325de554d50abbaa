/*
 * reset nulls the static LocalBroadcastManager instance and AudioCacheService's cacheMaps by
 * reflection, so getInstance creates a new manager and no cache maps remain from earlier tests.
 */
package com.JalraTec.SongsApp;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/** Robolectric keeps static fields from test to test; a new test starts as a new process would. */
final class ProcessState {

    private ProcessState() {
    }

    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }
}
