package com.facebook.oxygen.appmanager.common.gatekeeper;

import com.facebook.inject.TargetType;
import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for the gatekeeper preferences.
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
@TargetType
@interface OxpGatekeeperPrefs {
}
