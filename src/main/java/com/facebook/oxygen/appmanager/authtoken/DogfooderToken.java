package com.facebook.oxygen.appmanager.authtoken;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Binding annotation for the dogfooder token. */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@TargetType
public @interface DogfooderToken {}
