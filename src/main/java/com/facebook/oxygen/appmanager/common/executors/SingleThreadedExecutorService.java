package com.facebook.oxygen.appmanager.common.executors;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for a single-threaded ExecutorService.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleThreadedExecutorService {
}
