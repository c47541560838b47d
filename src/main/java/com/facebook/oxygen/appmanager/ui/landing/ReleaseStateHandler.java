package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

/** What InstallActivity shows once the release info of its app is fetched, missing or failed. */
interface ReleaseStateHandler {
  void onRelease(ReleaseInfo releaseInfo);

  void onNoRelease();

  void onError(Throwable throwable);
}
