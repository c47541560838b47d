// Stand-in for the maker's detour annotations.
package com.facebook.detour.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class whose methods wrap (detour) calls to a platform API. */
@Retention(RetentionPolicy.CLASS)
public @interface Detour {
}
