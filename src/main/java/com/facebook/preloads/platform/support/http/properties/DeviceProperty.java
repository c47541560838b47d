package com.facebook.preloads.platform.support.http.properties;

/**
 * One property of the device sent to the server, under its tag. The value may be null when the
 * property is unknown.
 */
public interface DeviceProperty {
    String getValue();

    String getTag();
}
