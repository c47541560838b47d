package com.facebook.oxygen.appmanager.configuration.deviceprofile;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Device profile values together with their hash.
 */
public class DeviceProfileData {
    /**
     * Payload hash.
     */
    public final String hash;

    /**
     * Payload data.
     */
    public final ImmutableMap<String, String> profile;

    public DeviceProfileData(String hash, Map<String, String> profile) {
        this.hash = hash;
        // copyOf keeps insertion order and throws NullPointerException for any null key or value.
        this.profile = ImmutableMap.copyOf(profile);
    }
}
