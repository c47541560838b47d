/*
 * Adapts the ACRA CustomDataStore interface onto static BreakpadManager calls. Each lookup,
 * removal, write, snapshot and key check is passed on with the same arguments, and the result
 * comes back unchanged; the class keeps no state of its own.
 */
package com.facebook.breakpad;

import com.facebook.acra.customdata.CustomDataStore;
import com.facebook.infer.annotation.Nullsafe;

import java.util.Map;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class BreakpadCustomDataStore implements CustomDataStore {

    @Override
    public String getCustomData(String key) {
        return BreakpadManager.getCustomData(key);
    }

    @Override
    public void removeCustomData(String key) {
        BreakpadManager.removeCustomData(key);
    }

    @Override
    public void setCustomData(String key, String value, Object... args) {
        BreakpadManager.setCustomData(key, value, args);
    }

    @Override
    public Map<String, String> getSnapshot() {
        return BreakpadManager.getCustomDataSnapshot();
    }

    @Override
    public boolean containsKey(String key) {
        return BreakpadManager.containsKey(key);
    }
}
