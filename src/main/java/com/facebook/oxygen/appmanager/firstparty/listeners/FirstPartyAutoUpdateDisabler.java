/*
 * Cancels stored auto-approved updates for packages whose auto-update setting has just been turned
 * off. As a settings listener it receives before/after pairs and collects the package names whose
 * flag went from set to cleared. It then walks every stored update record and asks the update
 * service to cancel each matching one that is cancelable, in the UPDATE flow and under the
 * AUTO_APPROVAL policy.
 */
package com.facebook.oxygen.appmanager.firstparty.listeners;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsListener;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsPair;
import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FirstPartyAutoUpdateDisabler implements SettingsListener {
    private final Provider<UpdateInfoStore> updateInfoStore = InjectorRegistry.getLazy(BindingKeys.UPDATE_INFO_STORE_ID);
    private final Provider<UpdateServiceClient> updateManager = InjectorRegistry.getLazy(BindingKeys.UPDATE_MANAGER_ID);
    private InjectionContext injectionContext;

    /**
     * Builds the listener inside the injector's scope; the finally block exits the scope whether
     * or not the constructor throws.
     */
    public static final FirstPartyAutoUpdateDisabler create(InjectionContext injector, Object key) {
        try {
            InjectorRegistry.enterScope(injector);
            return new FirstPartyAutoUpdateDisabler(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public FirstPartyAutoUpdateDisabler(InjectionContext injector) {
        this.injectionContext = new InjectionContext(0, injector);
    }

    @Override
    public void onSettingsChanged(List<SettingsPair> list) {
        // Packages whose auto-updates were switched from on to off
        HashSet hashSet = new HashSet();
        for (SettingsPair settingsPair : list) {
            Setting oldSetting = settingsPair.getFirst();
            Setting newSetting = settingsPair.getSecond();
            // Only an on-to-off transition counts: old set and new cleared adds the name, while
            // off-to-off, off-to-on and on-to-on are ignored.
            if (oldSetting.isFlag1() && !newSetting.isFlag1()) {
                hashSet.add(oldSetting.getName());
            }
        }
        // With no such transition the update store is not read at all.
        if (hashSet.isEmpty()) {
            return;
        }
        Iterator it = this.updateInfoStore.get().getAll().iterator();
        while (it.hasNext()) {
            UpdateInfo updateInfo = (UpdateInfo) it.next();
            // All four tests must pass; a record for a listed package that is not cancelable, is
            // in another flow or uses another policy is left running.
            if (hashSet.contains(updateInfo.getPackageName()) && updateInfo.isCancelable() && updateInfo.getFlow() == UpdateInfoContract.Flow.UPDATE && updateInfo.getPolicy() == UpdateInfoContract.Policy.AUTO_APPROVAL) {
                this.updateManager.get().cancelUpdate(updateInfo.getUpdateId(), "First party auto-updates were disabled.");
            }
        }
    }
}
