// Stand-in for the maker's SDK annotations: a public SDK entry point.
package com.facebook.sdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a type that is part of a published SDK surface. */
@Retention(RetentionPolicy.CLASS)
public @interface SdkApi {
}
