package com.facebook.oxygen.appmanager.common.executors;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the shared thread pool.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@interface SharedThreadPool {}
