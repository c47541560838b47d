/*
 * Runnable that calls the controller's updateBanner, so refreshBanner can post a banner update to
 * the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

class BannerRefresher implements Runnable {
  final RestrictedModeBanner controller;

  BannerRefresher(RestrictedModeBanner controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.updateBanner();
  }
}
