/*
 * Runnable for the UI executor that binds the Installed, Updated and Other Apps lists into the
 * root view, in that order, once loading is done.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.view.View;

class BindListsTask implements Runnable {
  final AppInfoListFragment fragment;
  final View view;

  BindListsTask(AppInfoListFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  @Override
  public void run() {
    fragment.bindInstalledList(view);
    fragment.bindUpdatedList(view);
    fragment.bindOtherAppsList(view);
  }
}
