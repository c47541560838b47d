package com.facebook.oxygen.appmanager.update.downloadqueue;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the number of allowed concurrent downloads.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface MaxConcurrentDownloads {}
