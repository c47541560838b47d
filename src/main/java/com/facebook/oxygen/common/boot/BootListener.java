package com.facebook.oxygen.common.boot;

/**
 * Simple interface for classes that want to take action when the device boot completes (triggered
 * by the {@link OnBootCompleteReceiver}).
 */
public interface BootListener {
    /**
     * A throw here is reported, and later listeners still run.
     */
    public void onBootComplete();
}
