/*
 * Wraps one settings lookup as a Callable, so anything that runs Callables can load the
 * FirstPartySettings for the stored key through the owner's content resolver provider.
 */
package com.facebook.oxygen.appmanager.appupdate;

import android.content.ContentResolver;

import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;

import java.util.concurrent.Callable;

// Callable task to load a FirstPartySettings instance by its key.
class SettingLoadTask implements Callable {
  final String key;
  final AppUpdateSettingsReader owner;

  SettingLoadTask(AppUpdateSettingsReader owner, String key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public Object call() {
    return loadSetting();
  }

  public FirstPartySettings loadSetting() {
    // The resolver is taken from the owner's provider when the task runs, not when it is built, so
    // the task uses whatever the provider returns at that moment.
    return FirstPartySettings.load((ContentResolver) owner.contentResolverProvider.get(), key);
  }
}
