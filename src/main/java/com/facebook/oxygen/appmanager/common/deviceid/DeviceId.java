package com.facebook.oxygen.appmanager.common.deviceid;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binding annotation for fetching the device ID.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface DeviceId {}
