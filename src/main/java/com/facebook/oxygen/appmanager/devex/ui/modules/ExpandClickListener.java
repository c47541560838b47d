/*
 * Toggles one package row's module list between shown and hidden when its expand button is
 * clicked, swapping the button label between "+" and "-" and writing the choice into the shared
 * PackageState. PackageAdapter's bindView reads that flag, so the choice survives rebinds.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
  final PackageAdapter adapter;
  final PackageAdapter.PackageViewHolder holder;
  final PackageState state;

  ExpandClickListener(
      final PackageAdapter adapter,
      final PackageAdapter.PackageViewHolder holder,
      final PackageState state) {
    this.adapter = adapter;
    this.holder = holder;
    this.state = state;
  }

  @Override
  public void onClick(View view) {
    if (holder.modulesList.getVisibility() == View.VISIBLE) {
      holder.modulesList.setVisibility(View.GONE);
      holder.expandButton.setText("+");
      state.expanded = false;
    } else {
      holder.modulesList.setVisibility(View.VISIBLE);
      holder.expandButton.setText("-");
      state.expanded = true;
    }
  }
}
