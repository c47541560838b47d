/*
 * Asks the update service client to delete one named split module from the adapter's package,
 * passing a one-element set and empty extras. This listener does not refresh the list itself.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.view.View;

import com.google.common.collect.ImmutableSet;

class UninstallClickListener implements View.OnClickListener {
  final ModuleAdapter adapter;
  final String moduleName;

  UninstallClickListener(final ModuleAdapter adapter, final String moduleName) {
    this.adapter = adapter;
    this.moduleName = moduleName;
  }

  @Override
  public void onClick(final View view) {
    this.adapter.updateManagerProvider.get().deleteModules(adapter.packageName, ImmutableSet.of(this.moduleName), com.facebook.oxygen.common.extras.Extras.empty());
  }
}
