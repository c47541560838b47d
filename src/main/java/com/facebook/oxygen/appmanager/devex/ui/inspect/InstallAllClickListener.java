/*
 * Click handler for the install-all button that asks the update service client to install each
 * module named in the latest release but not yet installed as a split, flagged as user requested.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;

class InstallAllClickListener implements View.OnClickListener {
  final ModuleDetailFragment fragment;

  InstallAllClickListener(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    // Example: release modules {a, b, c} with splits {a} gives {b, c}; null splits count as none
    // installed.
    fragment.modulesManagerProvider.get().installModules(
        fragment.packageName,
        Sets.difference(
            new HashSet<>(fragment.moduleNames),
            fragment.packageInfo.splitNames == null
                ? new HashSet<String>()
                : new HashSet<String>(Arrays.asList(fragment.packageInfo.splitNames))),
        UpdateInfo.newBuilder().setUserRequested(true).build()
    );
  }
}
