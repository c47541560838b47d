package com.facebook.oxygen.appmanager.protocol.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field as optional.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionalField {
}
