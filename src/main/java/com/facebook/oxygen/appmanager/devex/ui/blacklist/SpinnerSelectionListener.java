/*
 * Records the reason picked in the add dialog's spinner into the dialog's selectedReason field.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import android.view.View;
import android.widget.AdapterView;

import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistReason;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

  final BlacklistFragment.AddItemDialog dialog;
  final BlacklistFragment fragment;

  SpinnerSelectionListener(BlacklistFragment.AddItemDialog dialog, BlacklistFragment fragment) {
    this.dialog = dialog;
    this.fragment = fragment;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Position maps straight to an enum constant because the spinner adapter lists the constants
    // in declaration order. For example, position 0 is the first constant declared.
    dialog.selectedReason = BlacklistReason.class.getEnumConstants()[position];
  }

  /**
   * Clearing the selection keeps the reason chosen before.
   */
  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
}
