/*
 * Receives the status file read result and writes either the file text or the failure's
 * description into the fragment's status view, running on the executor given to
 * Futures.addCallback.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import com.google.common.util.concurrent.FutureCallback;

class StatusCallback implements FutureCallback<String> {
  final RestrictedModeStatusFragment fragment;

  StatusCallback(RestrictedModeStatusFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(String result) {
    fragment.statusView.setText(result);
  }

  @Override
  public void onFailure(Throwable t) {
    fragment.statusView.setText("Failed to load: " + t);
  }
}
