// Stand-in for the maker's code-shrinking annotations: do not strip this.
package com.facebook.proguard.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Tells the code shrinker not to remove or rename the marked element. */
@Retention(RetentionPolicy.CLASS)
public @interface DoNotStrip {
}
