/*
 * Exposes the device identifier bound in the injector as a device property under a fixed tag. The
 * identifier is looked up again on every getValue call through the context built in the
 * constructor.
 */
package com.facebook.preloads.platform.support.device;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class XdidProperty implements DeviceProperty {
    private InjectionContext injector;

    public static final XdidProperty create(InjectionContext context, Object obj) {
        try {
            // The scope is entered only around construction and exited in the finally block even
            // on failure.
            InjectorRegistry.enterScope(context);
            return new XdidProperty(context);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public XdidProperty(InjectionContext context) {
        this.injector = new InjectionContext(0, context);
    }

    @Override
    public String getValue() {
        // The cast assumes the DEVICE_ID binding yields a String; any other type throws
        // ClassCastException here.
        return (String) InjectorRegistry.getInstance(BindingIds.BindingKeys.DEVICE_ID, this.injector);
    }

    @Override
    public String getTag() {
        return "FBXDID";
    }
}
