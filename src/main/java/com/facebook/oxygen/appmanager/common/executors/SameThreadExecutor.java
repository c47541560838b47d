package com.facebook.oxygen.appmanager.common.executors;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Selects an Executor which runs its work synchronously.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface SameThreadExecutor {}
