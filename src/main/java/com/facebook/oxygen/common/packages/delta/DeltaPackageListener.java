package com.facebook.oxygen.common.packages.delta;

/**
 * Listener interface for delta-based Android package changes.
 */
public interface DeltaPackageListener {
    /**
     * Called when a package has changed.
     * @param packageName name of the changed package.
     */
    void onPackageChanged(String packageName);
}
