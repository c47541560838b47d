/*
 * Binds SdkStatusCollector for injection. provideSdkStatus takes the activity context from the
 * injection context and builds a new collector with that context's PackageManager on every call.
 * StatusIds holds the binding key.
 */
package com.facebook.oxygen.sdk.status;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SdkStatusModule extends InjectionModule {

  static SdkStatusCollector createSdkStatus(Context context) {
    return new SdkStatusCollector(context, context.getPackageManager());
  }

  public static final SdkStatusCollector provideSdkStatus(
      InjectionContext injectionContext, Object unused) {
    return createSdkStatus(ContextProviders.getActivityContext(injectionContext));
  }

  public static final class StatusIds {
    public static final int statusId = BindingIds.BindingKeys.SDK_STATUS_COLLECTOR;
  }
}
