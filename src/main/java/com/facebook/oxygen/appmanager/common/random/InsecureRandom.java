package com.facebook.oxygen.appmanager.common.random;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an injected {@link java.util.Random} that is not cryptographically secure.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface InsecureRandom {}
