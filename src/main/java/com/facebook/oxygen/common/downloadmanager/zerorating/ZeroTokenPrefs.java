/*
 * Provides the private SharedPreferences file "zero_token". createPrefs takes the activity context
 * out of the injection context and delegates to getPrefs, which other code can also call directly
 * with any Context.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.inject.InjectionModule;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

public abstract class ZeroTokenPrefs extends InjectionModule {
  @SuppressWarnings("unused")
  public static final SharedPreferences createPrefs(
      InjectionContext context, Object unused) {
    return getPrefs(ContextProviders.getActivityContext(context));
  }

  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("zero_token", Context.MODE_PRIVATE);
  }
}
