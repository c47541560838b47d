/*
 * Future callback that syncs the fragment's switches with the stored state once a settings refresh
 * succeeds; a failure leaves the switches as they are.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import com.google.common.util.concurrent.FutureCallback;

class SettingsRefreshCallback implements FutureCallback<Void> {

  final AppInfoUpdatePreferencesFragment fragment;

  SettingsRefreshCallback(AppInfoUpdatePreferencesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(Void result) {
    fragment.syncSwitchStates();
  }

  @Override
  public void onFailure(Throwable t) {}
}
