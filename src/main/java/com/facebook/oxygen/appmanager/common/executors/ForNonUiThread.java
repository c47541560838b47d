package com.facebook.oxygen.appmanager.common.executors;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to inject an executor that will be used to run work on any thread except UI
 * thread.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface ForNonUiThread {}
