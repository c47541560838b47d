package com.facebook.oxygen.appmanager.internal.gatekeeper;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the gatekeeper dumper plugins.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface GatekeeperDumperPlugins {
}
