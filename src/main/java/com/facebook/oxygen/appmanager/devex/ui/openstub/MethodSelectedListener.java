/*
 * Reacts to a method being picked: moves the params spinner to the same position, clears earlier
 * results, then lets the fragment act on the new method.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.view.View;
import android.widget.AdapterView;

class MethodSelectedListener implements AdapterView.OnItemSelectedListener {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  MethodSelectedListener(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemSelected(
      AdapterView<?> parent,
      View view,
      int position,
      long id) {
    // Keep the params selection at the position of the selected method.
    if (fragment.paramSpinner.getAdapter().getCount() > position) {
      fragment.paramSpinner.setSelection(position);
    }
    fragment.hideResults();
    fragment.invokeSelectedMethod();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
}
