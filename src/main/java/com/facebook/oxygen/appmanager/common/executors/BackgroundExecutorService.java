package com.facebook.oxygen.appmanager.common.executors;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Selects the ExecutorService for background tasks.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface BackgroundExecutorService {
}
