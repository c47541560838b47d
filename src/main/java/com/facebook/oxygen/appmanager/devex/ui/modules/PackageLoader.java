/*
 * Runs on the background executor to build a fresh ManagedApp-to-PackageState map for every app in
 * managed-apps storage, then posts it to the UI thread through PackageResultPoster. Each app falls
 * into one of three cases. An app the package manager cannot find gets PackageState.empty(). An
 * installed app with no split names gets withIcon. An installed app with splits gets a
 * ModuleAdapter filled with those names.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;

import java.util.HashMap;
import java.util.Map;

class PackageLoader implements Runnable {
  final ModulesListFragment fragment;

  PackageLoader(final ModulesListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {

    final Map<ManagedApp, PackageState> states = new HashMap<>();

    for (final ManagedApp app : this.fragment.packageRegistry.get().getAllApps()) {
      try {
        final PackageInfo packageInfo =
          this.fragment.packageManager.get().getPackageInfo(app.getPackageName(), 0);

        final Drawable icon =
          packageInfo.applicationInfo.loadIcon(this.fragment.packageManager.get());

        final String[] splits = packageInfo.splitNames;
        // PackageInfo.splitNames is null, not an empty array, when the package has no splits.
        if (splits == null) {
          states.put(app, PackageState.withIcon(icon));
          continue;
        }

        final ModuleAdapterFactory factory = this.fragment.moduleAdapterFactory.get();
        // A separate adapter per package, so each row's nested list holds only its own modules.
        ModuleAdapter adapter = factory.createAdapter(app.getPackageName());
        adapter.setModules(splits);
        states.put(app, new PackageState(true, splits, icon, adapter));
      } catch (PackageManager.NameNotFoundException e) {
        states.put(app, PackageState.empty());
      }
    }
    final Activity activity = fragment.getActivity();
    // A detached fragment has no activity to post to, so the loaded results are dropped.
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(new PackageResultPoster(this, states));
  }
}
