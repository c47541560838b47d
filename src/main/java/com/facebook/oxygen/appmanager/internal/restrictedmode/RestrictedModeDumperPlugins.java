/*
 * Guice binding qualifier annotation whose runtime retention lets the injector see it on injection
 * points.
 */
package com.facebook.oxygen.appmanager.internal.restrictedmode;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface RestrictedModeDumperPlugins {}
