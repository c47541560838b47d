/*
 * Picks the dogfooder access token and uid from DogfooderSettings. Both getters return null when
 * the use-access-token preference is false. Otherwise they return the override pair when both
 * override values are set, and the stored pair when they are not.
 */
package com.facebook.oxygen.appmanager.dogfooder;

import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.secret.Secret;

public class DogfooderCredentials {
  private final Provider<DogfooderSettings> settings;
  private InjectionContext injectionContext;

  public static final DogfooderCredentials getInstance(InjectionContext context) {
    return (DogfooderCredentials) InjectorRegistry.getInstance(AppCredentials.BindingIds.dogfooderCredentialsId, context, null);
  }

  public static final DogfooderCredentials create(
      InjectionContext injectionContext2, Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new DogfooderCredentials(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DogfooderCredentials(InjectionContext injectionContext2) {
    injectionContext = new InjectionContext(0, injectionContext2);
    this.settings = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOGFOODER_SETTINGS_ID, injectionContext);
  }

  public Secret getAccessToken() {
    if (!isUseAccessToken()) {
      return null;
    }

    // Token and uid switch together: an override token without an override uid falls back to the
    // regular token, so the returned pair never mixes sources.
    if (isOverrideActive()) {
      return settings.get().getOverrideAccessToken(null);
    }

    return settings.get().getAccessToken(null);
  }

  public String getUid() {
    if (!isUseAccessToken()) {
      return null;
    }

    if (isOverrideActive()) {
      return settings.get().getOverrideUid(null);
    }

    return settings.get().getUid(null);
  }

  public boolean isUseAccessToken() {
    // A missing preference counts as true, so the credentials stay in use until something stores
    // false, as DogfooderTokenInvalidator does.
    return settings.get().getUseAccessToken(true);
  }

  // The override applies only when both the override token and the override uid are set.
  private boolean isOverrideActive() {
    Secret overrideAccessToken = settings.get().getOverrideAccessToken(null);
    String overrideUid = settings.get().getOverrideUid(null);
    return !Secret.isNullOrEmpty(overrideAccessToken) && !TextUtils.isEmpty(overrideUid);
  }
}
