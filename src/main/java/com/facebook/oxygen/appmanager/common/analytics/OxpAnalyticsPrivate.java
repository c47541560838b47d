package com.facebook.oxygen.appmanager.common.analytics;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation private to the analytics package.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@interface OxpAnalyticsPrivate {}
