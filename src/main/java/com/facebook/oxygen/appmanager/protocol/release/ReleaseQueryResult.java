/*
 * Read-only result of a release query: the parsed releases, whether the reply counted as synced,
 * and the eligibility token.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.collect.ImmutableList;

public interface ReleaseQueryResult {
  ImmutableList<ReleaseInfo> getReleases();

  boolean isSynced();

  EligibilityToken getToken();
}
