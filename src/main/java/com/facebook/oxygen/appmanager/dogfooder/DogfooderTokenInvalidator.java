/*
 * Listens for API errors and, on the matching error, stops use of the dogfooder access token by
 * storing the use-access-token preference as false. After that, DogfooderCredentials returns null
 * for both the token and the uid.
 */
package com.facebook.oxygen.appmanager.dogfooder;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.method.ApiError;
import com.facebook.preloads.platform.support.http.method.ErrorListener;

public class DogfooderTokenInvalidator implements ErrorListener {
  private final Provider<DogfooderSettings> settingsProvider;
  private InjectionContext injectionContext;

  public static final DogfooderTokenInvalidator create(
      InjectionContext injectionContext2, Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new DogfooderTokenInvalidator(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DogfooderTokenInvalidator(InjectionContext injectionContext2) {
    injectionContext = new InjectionContext(0, injectionContext2);
    this.settingsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOGFOODER_SETTINGS_ID, injectionContext);
  }

  // Stops using the dogfooder access token when a response has error code 190 and a status of 300 or more.
  @Override
  public void onError(ApiError response) {
    if (response.errorCode == 190 && response.httpCode >= 300) {
      resetAccessToken();
    }
  }

  private void resetAccessToken() {
    // Only the switch is written, and apply() stores it asynchronously. The token and uid
    // preferences are kept, so setting the switch back to true brings them back into use.
    this.settingsProvider.get().edit2().putUseAccessToken(false).apply();
  }
}
