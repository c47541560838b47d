package com.facebook.inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * DO NOT USE
 *
 * @deprecated do not use.
 */

@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@javax.inject.Qualifier
public @interface InjectionScope {
}
