/*
 * Callable that looks up release information for the package named in an incoming intent. It reads
 * the package name and token from the intent and asks the activity's update scheduler for that
 * package's filter. It then sends a one-result web-install query through the protocol client and
 * lets the activity choose the matching release from the returned list. call only delegates to
 * queryReleaseInfo, so the same lookup can run directly or through an executor.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.content.Intent;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.google.common.base.Optional;

import java.util.List;
import java.util.concurrent.Callable;

/** Queries the protocol client for the latest release of the app named in the intent. */
class ReleaseInfoLoader implements Callable<Optional<ReleaseInfo>> {

  final WebInstallActivity activity;

  final Intent intent;

  ReleaseInfoLoader(WebInstallActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public Optional<ReleaseInfo> call() {
    return queryReleaseInfo();
  }

  public Optional<ReleaseInfo> queryReleaseInfo() {
    // construct update manager query for latest release
    String packageName = WebInstallActivity.getPackageNameFromIntent(intent);
    ReleaseFilter releaseFilter =
        activity.updateScheduler.get().getFilterForPackage(packageName);
    // The casts are needed because setFlow and setFilter return a more general builder type. A
    // limit of 1 asks the server for a single release.
    ReleaseQuery query =
        ((ReleaseQuery.Builder)
                ((ReleaseQuery.Builder)
                        ReleaseQuery.newBuilder()
                            .setFlow(ProtocolConstants.ReleaseQueryFlow.WEB_INSTALL))
                    .setFilter(releaseFilter))
            .setLimit(1)
            .setToken(WebInstallActivity.getIntentParam(intent, WebInstallContract.tokenKey))
            .build();

    // issue the query via the protocol client
    List<ReleaseInfo> releaseInfos = activity.protocolClient.get().fetchReleases(query);
    return activity.selectReleaseForPackage(releaseInfos, packageName);
  }
}
