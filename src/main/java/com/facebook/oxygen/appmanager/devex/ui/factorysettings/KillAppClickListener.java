/*
 * Click listener that forwards every click to FactorySettingsFragment.killApp, which ends the
 * current process.
 */
package com.facebook.oxygen.appmanager.devex.ui.factorysettings;

import android.view.View;

class KillAppClickListener implements View.OnClickListener {
  final FactorySettingsFragment fragment;

  KillAppClickListener(FactorySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.killApp();
  }
}
