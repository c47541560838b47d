// Stand-in for the maker's common util library: context helpers.
package com.facebook.common.util.android.context;

import android.content.Context;
import android.content.ContextWrapper;

import javax.annotation.Nullable;

/** Helpers for walking a chain of context wrappers. */
public class ContextUtils {

  /** @return the first context in the wrapper chain that is of the given type, or null */
  @Nullable
  public static <T> T findContextOfType(@Nullable Context context, Class<? extends T> type) {
    while (context != null) {
      if (type.isInstance(context)) {
        return type.cast(context);
      }
      if (!(context instanceof ContextWrapper)) {
        return null;
      }
      Context base = ((ContextWrapper) context).getBaseContext();
      if (base == context) {
        return null;
      }
      context = base;
    }
    return null;
  }
}
