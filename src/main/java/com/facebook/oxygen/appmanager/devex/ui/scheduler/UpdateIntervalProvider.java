/*
 * Supplies the update interval in minutes that CheckUpdatesPreference falls back to when no
 * interval is stored in shared preferences.
 */
package com.facebook.oxygen.appmanager.devex.ui.scheduler;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;

class UpdateIntervalProvider implements javax.inject.Provider<Integer> {
  final CheckUpdatesPreference owner;
  final Context context;

  UpdateIntervalProvider(CheckUpdatesPreference owner, Context context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public Integer get() {
    return getIntervalMinutes();
  }

  /**
   * Looks the value up in the InjectorRegistry on every call; nothing is cached here.
   */
  public Integer getIntervalMinutes() {
    return (Integer) InjectorRegistry.getInstance(BindingIds.BindingKeys.UPDATE_INTERVAL_MINUTES, context);
  }
}
