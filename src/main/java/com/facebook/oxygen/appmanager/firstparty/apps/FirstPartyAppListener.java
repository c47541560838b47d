package com.facebook.oxygen.appmanager.firstparty.apps;

/** Hears about changes of an installed first-party app. */
public interface FirstPartyAppListener {
  void onFirstPartyPackageUpdated(String packageName);

  void onFirstPartyPackageChanged(String packageName);
}
