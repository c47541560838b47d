/*
 * Lazily caches the process's ActivityThread in a static field on first request; a null result
 * from currentActivityThread is not cached, so the next call asks again.
 */
package com.facebook.common.activity;

import android.app.ActivityThread;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class ActivityThreadHolder {
    private static ActivityThread activityThread;

    public static ActivityThread getActivityThread() {
        ActivityThread at = activityThread;
        if (at == null) {
            at = ActivityThread.currentActivityThread();
            activityThread = at;
        }
        return at;
    }
}
