package com.facebook.oxygen.appmanager.internal.troubleshooting;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Binding annotation for the troubleshooting mode. */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@TargetType
public @interface TroubleShootingMode {}
