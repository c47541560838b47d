/*
 * Runnable for the background executor that first sorts the packages into the fragment's lists and
 * then hands binding to the UI executor.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.view.View;

class LoadPackagesTask implements Runnable {

  final AppInfoListFragment fragment;
  final View view;

  LoadPackagesTask(AppInfoListFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  @Override
  public void run() {
    fragment.loadPackages();
    fragment.loadAndBindLists(view);
  }
}
