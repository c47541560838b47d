package com.facebook.oxygen.appmanager.common.errorreporting;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Binding annotation for the crash-on-fail-harder setting of error reporting. */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@TargetType
public @interface CrashOnFailHarder {}
