package com.facebook.oxygen.appmanager.firstparty.settings;

import com.facebook.bindings.AppBindings.BindingIds;
import com.facebook.inject.AbstractModule;

/**
 * Resources2 holds binding ids, not resource ids. summaryResId selects the worker provider in
 * FirstPartyForceSyncWorker.getLazyProvider.
 */
public abstract class FirstPartySettingsModule extends AbstractModule {

  public static final class Resources2 {
    public static final int titleResId =
        BindingIds.FIRST_PARTY_FORCE_SYNC_MANAGER;
    public static final int summaryResId = BindingIds.FIRST_PARTY_FORCE_SYNC_WORKER;
    public static final int iconResId = BindingIds.ICON_RES_ID;
    public static final int dialogResId = BindingIds.DIALOG_RES_ID;
    public static final int colorResId = BindingIds.COLOR_RES_ID;
  }
}
