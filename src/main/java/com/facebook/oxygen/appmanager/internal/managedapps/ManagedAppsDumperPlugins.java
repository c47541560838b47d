package com.facebook.oxygen.appmanager.internal.managedapps;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the managed apps dumper plugins.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedAppsDumperPlugins {
}
