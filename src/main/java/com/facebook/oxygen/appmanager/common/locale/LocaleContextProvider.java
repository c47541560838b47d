/*
 * Provides the activity context from the injector, wrapped so that its resources use the language
 * saved through LocaleSettings. When no language is saved, it is returned in a plain wrapper.
 */
package com.facebook.oxygen.appmanager.common.locale;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;

/** Simple Android context that contains selected locale */
public class LocaleContextProvider extends InjectionModule {

  public static final Context provideContext(
      InjectionContext context, Object qualifiers) {
    return wrapWithLocale(ContextProviders.getActivityContext(context));
  }

  static Context wrapWithLocale(Context context) {
    return LocaleSettings.createLocalizedContext(context);
  }
}
