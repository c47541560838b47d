// Stand-in for the maker's static-analysis annotations library (infer annotations): Assertions.
package com.facebook.infer.annotation;

import javax.annotation.Nullable;

/** Run-time assertions that also tell the null-safety analyser what holds afterwards. */
public class Assertions {

  public static <T> T assertNotNull(@Nullable T object) {
    if (object == null) {
      throw new AssertionError();
    }
    return object;
  }

  public static <T> T assertNotNull(@Nullable T object, String explanation) {
    if (object == null) {
      throw new AssertionError(explanation);
    }
    return object;
  }

  public static AssertionError assertUnreachable() {
    throw new AssertionError();
  }
}
