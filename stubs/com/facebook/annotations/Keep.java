// Stand-in for the maker's code-shrinking annotations: keep this.
package com.facebook.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Tells the code shrinker to keep the marked element. */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
