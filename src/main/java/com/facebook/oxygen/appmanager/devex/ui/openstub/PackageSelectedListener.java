/*
 * On a new package choice, clears the shown results and reruns invokeSelectedMethod, so the
 * bundles, buttons and checks follow the new package under the current method; unlike
 * MethodSelectedListener, it leaves the params selection alone.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.view.View;
import android.widget.AdapterView;

class PackageSelectedListener implements AdapterView.OnItemSelectedListener {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  PackageSelectedListener(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemSelected(
      AdapterView<?> parent,
      View view,
      int position,
      long id) {
    fragment.hideResults();
    fragment.invokeSelectedMethod();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
}
