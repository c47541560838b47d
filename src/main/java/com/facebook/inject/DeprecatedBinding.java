package com.facebook.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Do NOT use this annotation.
 *
 * @deprecated do not use.
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@javax.inject.Qualifier
public @interface DeprecatedBinding {}
