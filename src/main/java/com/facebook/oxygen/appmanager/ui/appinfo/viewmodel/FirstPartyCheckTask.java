/*
 * Background callable for verifyFirstPartyAsync: it asks the first-party store whether the package
 * name and signature hash are managed and stores the answer in signatureVerified.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.viewmodel;

import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.concurrent.Callable;

class FirstPartyCheckTask implements Callable {
  final AppInfoViewModel viewModel;

  FirstPartyCheckTask(AppInfoViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public Object call() {
    return checkFirstParty();
  }

  public Void checkFirstParty() {
    // With no package or no hash, signatureVerified keeps its value, which is false after
    // setPackage.
    if (viewModel.packageInfo != null && !StringUtils.isEmpty(viewModel.signatureHash)) {
      viewModel.signatureVerified = viewModel.firstPartyChecker.get().isManaged(viewModel.packageInfo.packageName, viewModel.signatureHash);
    }
    return null;
  }
}
