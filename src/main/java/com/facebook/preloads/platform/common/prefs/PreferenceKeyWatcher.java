/*
 * Receives onKeyChanged calls for the preference keys getWatchedKeys lists.
 */
package com.facebook.preloads.platform.common.prefs;

import java.util.Collection;

public interface PreferenceKeyWatcher {
    Collection<String> getWatchedKeys();

    void onKeyChanged(String str);
}
