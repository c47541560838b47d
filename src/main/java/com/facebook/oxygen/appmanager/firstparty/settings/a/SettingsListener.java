/*
 * Callback contract through which components receive a batch of changed settings as before/after
 * pairs.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.a;

import java.util.List;

public interface SettingsListener {

    void onSettingsChanged(List<SettingsPair> changes);
}
