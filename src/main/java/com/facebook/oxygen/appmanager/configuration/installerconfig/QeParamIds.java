/*
 * Holds the experiment parameter id that InstallerConfigSync reads for target SDK enforcement.
 */
package com.facebook.oxygen.appmanager.configuration.installerconfig;

import com.facebook.qe.params.ExperimentParams;

public final class QeParamIds {
  public static final short qeParamId = ExperimentParams.TARGET_SDK_ENFORCEMENT;
}
