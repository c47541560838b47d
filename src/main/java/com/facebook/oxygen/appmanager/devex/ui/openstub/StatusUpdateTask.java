package com.facebook.oxygen.appmanager.devex.ui.openstub;

/**
 * Applies a message and three visibilities on the UI thread. Each visibility is a View constant
 * such as VISIBLE or GONE, and the call button's visibility is always set too, so it can be hidden
 * as well as shown.
 */
class StatusUpdateTask implements Runnable {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Final status message.
   */
  final String message;

  /**
   * Final visibility of state view.
   */
  final int stateVisibility;

  /**
   * Final visibility of install button.
   */
  final int installVisibility;

  /**
   * Final visibility of call button.
   */
  final int callVisibility;

  StatusUpdateTask(OpenStubFragment fragment, String message,
                   int stateVisibility, int installVisibility, int callVisibility) {
    this.fragment = fragment;
    this.message = message;
    this.stateVisibility = stateVisibility;
    this.installVisibility = installVisibility;
    this.callVisibility = callVisibility;
  }

  @Override
  public void run() {
    fragment.stateView.setText(message);
    fragment.stateView.setVisibility(stateVisibility);
    fragment.installButton.setVisibility(installVisibility);
    fragment.callMethodButton.setVisibility(callVisibility);
  }
}
