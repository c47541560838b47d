/*
 * Callable run on the background executor that returns the fragment's status file text; an
 * IOException fails the future and reaches StatusCallback.onFailure.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import java.io.IOException;
import java.util.concurrent.Callable;

class StatusReader implements Callable<String> {
  final RestrictedModeStatusFragment fragment;

  StatusReader(RestrictedModeStatusFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public String call() throws IOException {
    return readStatus();
  }

  public String readStatus() throws IOException {
    return fragment.readStatusFile();
  }
}
