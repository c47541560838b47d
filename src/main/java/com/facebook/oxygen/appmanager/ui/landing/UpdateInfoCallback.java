/*
 * Records for one package whether its update info holds any non-final entry, storing the answer as
 * a boolean preference under that package's progress key.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class UpdateInfoCallback implements FutureCallback<List<UpdateInfo>> {
  final String packageName;
  final StubInstallActivity activity;

  UpdateInfoCallback(StubInstallActivity activity, String packageName) {
    this.activity = activity;
    this.packageName = packageName;
  }

  @Override
  public void onSuccess(List<UpdateInfo> updateInfoList) {
    boolean hasUpdate = false;
    for (UpdateInfo updateInfo : updateInfoList) {
      if (!updateInfo.isFinal()) {
        hasUpdate = true;
      }
    }
    String key = activity.progressStore.get().getPreferenceKey(packageName);
    // apply writes the preference asynchronously, so a read made right after this may still see
    // the old value.
    activity.prefs.get().edit().putBoolean(key, hasUpdate).apply();
  }

  @Override
  public void onFailure(Throwable throwable) {
    activity.errorReporter.get()
        .logWarning(
            "StubInstallActivity_FETCH_BUNDLED_UPDATEINFO_FAILED",
            "Failed fetching update info for package" + packageName);
  }
}
