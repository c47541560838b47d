package com.facebook.oxygen.appmanager.common.executors;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Selects the ExecutorService for foreground tasks.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface ForegroundExecutorService {
}
