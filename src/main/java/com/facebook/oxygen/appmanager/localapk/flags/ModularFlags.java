/*
 * Holds the experiment parameter key that LocalApkGate reads for the local APK feature.
 */
package com.facebook.oxygen.appmanager.localapk.flags;

import com.facebook.qe.params.ExperimentParams;

public final class ModularFlags {

  public static final short LOCAL_APK_PARAM =
      ExperimentParams.LOCAL_APK_ENABLED;
}
