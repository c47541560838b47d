package com.facebook.oxygen.appmanager.ui.earlytos;

import android.content.Context;
import android.net.Uri;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.locale.LocaleSettings;

public class TosUrlBuilder {
  private InjectionContext injectionContext;
  private final Provider<Context> appContextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);

  public static final TosUrlBuilder getInstance(InjectionContext injectionContext2,
      Object caller) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new TosUrlBuilder(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public TosUrlBuilder(InjectionContext injectionContext2) {
    this.injectionContext = new InjectionContext(0, injectionContext2);
  }

  /**
   * @param currentUrl TOS URL
   * @param refParam   "ref" parameter (for tracking usage)
   * @return TOS URL with the "ref" param and, when known, the "locale" param appended;
   *     an empty string for a null URL.
   */
  public String appendTrackingParams(String currentUrl, String refParam) {
    // A null URL gives "" so callers can format it into link markup without a null check.
    if (currentUrl == null) {
      return "";
    }
    // Existing query parameters are kept. For example, a path /terms with ref "stubEarlyTOS" and
    // language "en" becomes /terms?ref=stubEarlyTOS&locale=en.
    Uri.Builder builder = Uri.parse(currentUrl).buildUpon();
    builder.appendQueryParameter("ref", refParam);
    // null is passed as the fallback; when null comes back, no locale parameter is appended.
    String locale = LocaleSettings.getLanguage(appContextProvider.get(), null);
    if (locale != null) {
      builder.appendQueryParameter("locale", locale);
    }
    return builder.build().toString();
  }
}
