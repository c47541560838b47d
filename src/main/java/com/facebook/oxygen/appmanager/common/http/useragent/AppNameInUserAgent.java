package com.facebook.oxygen.appmanager.common.http.useragent;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the app name that is embedded in a general user agent.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface AppNameInUserAgent {}
