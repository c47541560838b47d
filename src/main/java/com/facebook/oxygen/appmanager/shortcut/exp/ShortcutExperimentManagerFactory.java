package com.facebook.oxygen.appmanager.shortcut.exp;

import android.content.Context;

import com.facebook.inject.ServiceLocator;

/** Makes the experiment manager for a component that is not injected (the job service). */
public class ShortcutExperimentManagerFactory {
  private final Context context;

  public ShortcutExperimentManagerFactory(Context context) {
    this.context = context;
  }

  public ShortcutExperimentManager create() {
    return ShortcutExperimentManager.getInstance(ServiceLocator.get(context));
  }
}
