package com.facebook.oxygen.appmanager.common.http.method;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Binding annotation for the API method auth token. */
@BindingAnnotation
@TargetType
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiMethodAuthToken {}
