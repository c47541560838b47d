/*
 * Runtime-retained Guice binding annotation that tells one qualified binding apart from others of
 * its type.
 */
package com.facebook.oxygen.appmanager.internal.configuration;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface BirthdayConfigDumperPlugins {
}
