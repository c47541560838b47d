package com.facebook.preloads.platform.support.gatekeeper;

/**
 * A gatekeeper name and the value it has until the server or an override says otherwise.
 */
public class FlagConfig {
    public final String name;
    public final boolean defaultValue;

    public FlagConfig(String name, boolean defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
