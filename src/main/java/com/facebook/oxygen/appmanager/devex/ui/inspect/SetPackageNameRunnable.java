/*
 * Holds a ModuleInfoFragment and a string, and when run writes the string into that fragment's
 * status view.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class SetPackageNameRunnable implements Runnable {
  final ModuleInfoFragment fragment;
  final String text;

  SetPackageNameRunnable(ModuleInfoFragment fragment, String text) {
    this.fragment = fragment;
    this.text = text;
  }

  @Override
  public void run() {
    fragment.statusView.setText(text);
  }
}
