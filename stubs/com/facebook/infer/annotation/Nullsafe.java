// Stand-in for the maker's static-analysis annotations library (infer annotations): Nullsafe.
package com.facebook.infer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as checked for null-safety by the analyser; no effect at run time. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface Nullsafe {
  Mode value();

  enum Mode {
    LOCAL,
    STRICT,
    RUNTIME
  }
}
