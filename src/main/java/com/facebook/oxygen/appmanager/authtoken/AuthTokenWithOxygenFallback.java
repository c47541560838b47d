package com.facebook.oxygen.appmanager.authtoken;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the auth token with Oxygen fallback.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@TargetType
public @interface AuthTokenWithOxygenFallback {}
