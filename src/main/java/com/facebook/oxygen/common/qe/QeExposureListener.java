package com.facebook.oxygen.common.qe;

/** Hears each experiment exposure the app logs. */
public interface QeExposureListener {
  void onExposureLogged(String parameter, String group);
}
