/*
 * Click listener for the simulation checkbox. It calls saveSimulationMode, which stores the
 * checkbox's already-toggled state.
 */
package com.facebook.oxygen.appmanager.devex.ui.factorysettings;

import android.view.View;

class SimulateClickListener implements View.OnClickListener {
  final FactorySettingsFragment fragment;

  SimulateClickListener(FactorySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.saveSimulationMode();
  }
}
