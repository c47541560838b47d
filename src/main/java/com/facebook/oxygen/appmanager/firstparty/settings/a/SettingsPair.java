/*
 * Before/after pair for one setting change; both getters return a fresh copy through
 * Setting.copyOf, so a listener that mutates the result cannot alter the stored pair.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.a;

import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;

public final class SettingsPair {

    private final Setting old;
    private final Setting new_;

    public SettingsPair(Setting old, Setting new_) {
        this.old = old;
        this.new_ = new_;
    }

    public Setting getFirst() {
        return Setting.copyOf(old);
    }

    public Setting getSecond() {
        return Setting.copyOf(new_);
    }
}
