/*
 * Builds the entries for the process list off the calling thread. For each installed package, it
 * takes the importance either from the installer by name or as the minimum over the running
 * processes. It then drops packages whose importance is 1000 or more, optionally keeps only the
 * prefixed packages, and sorts by name. Both flags are fixed when the loader is created.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

class ProcessListLoader implements Callable {
    final ActiveProcessListFragment fragment;
    final boolean useInstaller;
    final boolean ownAppsOnly;

    ProcessListLoader(ActiveProcessListFragment fragment, boolean useInstaller, boolean ownAppsOnly) {

        this.fragment = fragment;
        this.useInstaller = useInstaller;
        this.ownAppsOnly = ownAppsOnly;
    }

    @Override
    public Object call() {
        return loadProcesses();
    }

    /**
     * Loads a list of process entries.
     */
    public List<ActiveProcessListFragment.ProcessEntry> loadProcesses() {
        List<ActiveProcessListFragment.ProcessEntry> result = new ArrayList<>();

        // Fetch installed and running packages
        List<PackageInfo> installedPackages = fragment.packageManager.get().getInstalledPackages(0);
        List<ActivityManager.RunningAppProcessInfo> runningPackages =
                fragment.activityManager.get().getRunningAppProcesses();

        for (PackageInfo pkg : installedPackages) {
            int importance;

            // Ask the installer for the package alone, or look it up in the running processes.
            if (useInstaller) {
                // This branch looks up each package individually through the installer, without
                // the running-process snapshot.
                importance = fragment.installer.get().getImportance(pkg.packageName);
            } else {
                importance = fragment.installer.get().findMinImportance(runningPackages, pkg.packageName);
            }

            // Only importances below 1000 make an entry.
            if (importance >= 1000) {
                continue;
            }

            result.add(new ActiveProcessListFragment.ProcessEntry(pkg.packageName, pkg, importance));
        }

        if (ownAppsOnly) {
            // Filtering happens after the loop, so the importance is still looked up for every
            // installed package.
            result = ActiveProcessListFragment.filterOwnApps(result);
        }

        // This sorts with ProcessEntry.compareTo, in ascending package-name order.
        Collections.sort(result);

        return result;
    }
}
