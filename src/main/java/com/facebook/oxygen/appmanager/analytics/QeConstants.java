package com.facebook.oxygen.appmanager.analytics;

import com.facebook.qe.params.ExperimentParams;

public final class QeConstants {

  /**
   * This exposes the value of ExperimentParams.ANALYTICS_BLACKLIST under a readable name.
   */
  public static final char qeChar = ExperimentParams.ANALYTICS_BLACKLIST;

}
