/*
 * Supplies a device property that pairs a fixed tag with the product name reported by
 * android.os.Build, built by a factory that ignores both arguments.
 */
package com.facebook.preloads.platform.support.device;

import android.os.Build;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class ProductProperty implements DeviceProperty {
    public static final ProductProperty create(InjectionContext context, Object obj) {
        return new ProductProperty();
    }

    @Override
    public String getTag() {
        return "FBBPN";
    }

    @Override
    public String getValue() {
        return Build.PRODUCT;
    }
}
