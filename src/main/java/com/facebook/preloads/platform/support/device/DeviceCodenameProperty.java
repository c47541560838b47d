/*
 * Supplies a device property that pairs a fixed tag with the device name reported by
 * android.os.Build, created through a factory that ignores its context and extra argument.
 */
package com.facebook.preloads.platform.support.device;

import android.os.Build;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class DeviceCodenameProperty implements DeviceProperty {
    public static final DeviceCodenameProperty create(InjectionContext context, Object obj) {
        return new DeviceCodenameProperty();
    }

    @Override
    public String getTag() {
        return "FBBPD";
    }

    @Override
    public String getValue() {
        // Read fresh on each call, so the value is never cached in the object.
        return Build.DEVICE;
    }
}
