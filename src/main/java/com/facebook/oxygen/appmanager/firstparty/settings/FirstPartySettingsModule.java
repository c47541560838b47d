/*
 * Groups Resources2 constants that hold binding keys; the force-sync worker resolves its own
 * provider through summaryResId.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public abstract class FirstPartySettingsModule extends InjectionModule {

  public static final class Resources2 {
    /**
     * titleResId holds the FIRST_PARTY_FORCE_SYNC_MANAGER binding key.
     */
    public static final int titleResId =
        BindingIds.BindingKeys.FIRST_PARTY_FORCE_SYNC_MANAGER;
    public static final int summaryResId = BindingIds.BindingKeys.FIRST_PARTY_FORCE_SYNC_WORKER;
    public static final int iconResId = BindingIds.BindingKeys.ICON_RES_ID;
    public static final int dialogResId = BindingIds.BindingKeys.DIALOG_RES_ID;
    public static final int colorResId = BindingIds.BindingKeys.COLOR_RES_ID;
  }
}
