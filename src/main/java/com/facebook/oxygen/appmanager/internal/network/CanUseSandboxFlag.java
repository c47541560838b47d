package com.facebook.oxygen.appmanager.internal.network;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Binding annotation for whether the sandbox flag can be used. */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@TargetType
public @interface CanUseSandboxFlag {}
