package com.facebook.ultralight;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method annotated with {@code Provides} indicates to the annotation processors that a
 * module implements that method for the given bound type.  Methods should not take parameters and
 * should return values, such as in the following example:
 *
 * {@code @Provides Foo provideFoo() { return new Foo("bar"); }}
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Provides {

  /**
   * If the given method to provide should be treated in a singleton
   * fashion or not.  Default is UNIQUE.
   */
  Multiplicity value() default Multiplicity.UNIQUE;
}
