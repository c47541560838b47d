/*
 * Stores the formatted release size from a release info lookup under a preference key given at
 * construction, and shows it in the update progress fragment when one is attached. Whenever no
 * size can be produced, the key is removed instead.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.updateprogress.UpdateProgressFragment;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;

class ReleaseInfoCallback implements FutureCallback<Optional<ReleaseInfo>> {
    final StubInstallActivity activity;
    final String prefKey;

    ReleaseInfoCallback(StubInstallActivity stubInstallActivity, String prefKey) {
        this.activity = stubInstallActivity;
        this.prefKey = prefKey;
    }

    /**
     * A failure leaves the stored preference untouched.
     */
    @Override
    public void onFailure(Throwable th) {
    }

    @Override
    public void onSuccess(Optional<ReleaseInfo> optional) {
        if (!optional.isPresent()) {
            // Removing the key keeps an earlier stored size from outliving this lookup.
            this.activity.prefs.get().edit().remove(this.prefKey).apply();
            return;
        }
        String formatted = this.activity.statusTextFormatter.get().formatReleaseSize(optional.get(), this.activity.launchParams.isUpdate());
        if (formatted == null) {
            this.activity.prefs.get().edit().remove(this.prefKey).apply();
            return;
        }
        this.activity.prefs.get().edit().putString(this.prefKey, formatted).apply();
        // The preference is written even when no progress fragment is attached; in that case the
        // lookup returns null and nothing is shown.
        UpdateProgressFragment progressFragment = this.activity.uiController.findUpdateProgressFragment();
        if (progressFragment != null) {
            progressFragment.showBundledUpsell(formatted);
        }
    }
}
