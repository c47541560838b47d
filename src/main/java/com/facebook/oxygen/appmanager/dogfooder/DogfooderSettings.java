/*
 * Reads and writes the dogfooder preferences in an injected SharedPreferences under fixed keys:
 * package name, the access-token switch, uid, access token and its timestamp, and the override uid
 * and token. Getters read the current preferences on every call, return the caller's default for a
 * missing key, and wrap tokens as Secret. Changes go through the DogfooderSettingsEditor returned
 * by edit2(). It stages removals and puts on one SharedPreferences.Editor until apply() or
 * commit() writes them.
 */
package com.facebook.oxygen.appmanager.dogfooder;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.secret.Secret;
import com.google.common.collect.ImmutableSet;

public class DogfooderSettings {
  private static final String DF_PACKAGE_NAME        = "app_manager/dogfooder/package_name";
  static final String DF_USE_ACCESS_TOKEN            = "app_manager/dogfooder/use_access_token";
  private static final String DF_UID                 = "app_manager/dogfooder/uid";
  private static final String DF_ACCESS_TOKEN        = "app_manager/dogfooder/access_token";
  private static final String DF_ACCESS_TOKEN_TIME   = "app_manager/dogfooder/access_token_timestamp";
  private static final String DF_OVERRIDE_UID        = "app_manager/dogfooder/override_uid";
  static final String DF_OVERRIDE_ACCESS_TOKEN       = "app_manager/dogfooder/override_access_token";

  /**
   * Every key this class stores; accessTokenKeys and uidKeys below are subsets of it.
   */
  public static final ImmutableSet<String> allKeys =
      ImmutableSet.of(DF_PACKAGE_NAME,
          DF_USE_ACCESS_TOKEN,
          DF_UID, DF_ACCESS_TOKEN,
          DF_ACCESS_TOKEN_TIME,
          DF_OVERRIDE_UID,
          DF_OVERRIDE_ACCESS_TOKEN);

  public static final ImmutableSet<String> accessTokenKeys =
      ImmutableSet.of(DF_USE_ACCESS_TOKEN,
          DF_ACCESS_TOKEN,
          DF_OVERRIDE_ACCESS_TOKEN);

  public static final ImmutableSet<String> uidKeys = ImmutableSet.of(DF_UID);

  private final Provider<SharedPreferences> prefs;
  private InjectionContext injectionContext;

  public static final DogfooderSettings getInstance(InjectionContext context) {
    return (DogfooderSettings) InjectorRegistry.getInstance(AppCredentials.BindingIds.dogfooderSettingsId, context, null);
  }

  public static final DogfooderSettings create(
      InjectionContext injectionContext2, Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new DogfooderSettings(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DogfooderSettings(InjectionContext context) {
    this.prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    injectionContext = new InjectionContext(0, context);
  }

  public boolean getUseAccessToken(boolean defaultValue) {
    return this.prefs.get().getBoolean(DF_USE_ACCESS_TOKEN, defaultValue);
  }

  public Secret getAccessToken(String defaultValue) {
    return getToken(DF_ACCESS_TOKEN, defaultValue);
  }

  public Secret getOverrideAccessToken(String defaultValue) {
    return getToken(DF_OVERRIDE_ACCESS_TOKEN, defaultValue);
  }

  public String getOverrideUid(String defaultValue) {
    return this.prefs.get().getString(DF_OVERRIDE_UID, defaultValue);
  }

  public String getUid(String defaultValue) {
    return this.prefs.get().getString(DF_UID, defaultValue);
  }

  public String getPackageName(String defaultValue) {
    return this.prefs.get().getString(DF_PACKAGE_NAME, defaultValue);
  }

  public long getAccessTokenTimestamp(long defaultValue) {
    return this.prefs.get().getLong(DF_ACCESS_TOKEN_TIME, defaultValue);
  }

  public DogfooderSettingsEditor edit2() {
    return new DogfooderSettingsEditor();
  }

  /**
   * A missing key with a null default yields null rather than a Secret, so DogfooderCredentials
   * sees null for an unset token; any stored string is wrapped.
   */
  private Secret getToken(String key, String defaultValue) {
    String value = prefs.get().getString(key, defaultValue);
    if (value == null) {
      return null;
    }
    return Secret.fromStringTransitional(value);
  }

  /**
   * Gives the preference element the same key that getUseAccessToken reads.
   */
  public void configurePreference(Preference preference) {
    preference.setKey(DF_USE_ACCESS_TOKEN);
  }

  /**
   * The editor is created in the constructor and written only later by apply() or commit(), which
   * is why lint's missing-commit check is suppressed here.
   */
  @SuppressLint({"CommitPrefEdits"})
  public class DogfooderSettingsEditor {
    private final SharedPreferences.Editor editor;

    public DogfooderSettingsEditor() {
      // Each DogfooderSettingsEditor owns one editor, and its staged changes are lost unless
      // apply() or commit() is called on this object.
      this.editor = prefs.get().edit();
    }

    public DogfooderSettingsEditor clearAccessToken() {
      // This literal must stay equal to DF_ACCESS_TOKEN, the key getAccessToken reads; the same
      // holds for every literal key used in this editor.
      this.editor.remove("app_manager/dogfooder/access_token");
      return this;
    }

    public DogfooderSettingsEditor clearOverrideAccessToken() {
      this.editor.remove("app_manager/dogfooder/override_access_token");
      return this;
    }

    public DogfooderSettingsEditor putAccessToken(Secret token) {
      // A null or empty token is ignored without clearing the stored one; clearAccessToken removes
      // it.
      if (Secret.isNullOrEmpty(token)) {
        return this;
      }
      // The token is unwrapped to its raw string because SharedPreferences can only store the
      // plain value.
      this.editor.putString("app_manager/dogfooder/access_token", token.unwrap(Secret.RedactionReason.of("Storing in private storage")));
      return this;
    }

    public DogfooderSettingsEditor putUseAccessToken(boolean value) {
      this.editor.putBoolean(DogfooderSettings.DF_USE_ACCESS_TOKEN, value);
      return this;
    }

    public DogfooderSettingsEditor clearPackageName() {
      this.editor.remove("app_manager/dogfooder/package_name");
      return this;
    }

    public DogfooderSettingsEditor clearUid() {
      this.editor.remove("app_manager/dogfooder/uid");
      return this;
    }

    public DogfooderSettingsEditor clearAccessTokenTimestamp() {
      this.editor.remove(DogfooderSettings.DF_ACCESS_TOKEN_TIME);
      return this;
    }

    public DogfooderSettingsEditor clearUseAccessToken() {
      this.editor.remove(DogfooderSettings.DF_USE_ACCESS_TOKEN);
      return this;
    }

    public DogfooderSettingsEditor clearOverrideUid() {
      this.editor.remove(DogfooderSettings.DF_OVERRIDE_UID);
      return this;
    }

    public DogfooderSettingsEditor putOverrideUid(String value) {
      this.editor.putString(DogfooderSettings.DF_OVERRIDE_UID, value);
      return this;
    }

    public DogfooderSettingsEditor putPackageName(String value) {
      this.editor.putString("app_manager/dogfooder/package_name", value);
      return this;
    }

    public DogfooderSettingsEditor putUid(String value) {
      this.editor.putString("app_manager/dogfooder/uid", value);
      return this;
    }

    public DogfooderSettingsEditor putAccessTokenTimestamp(long value) {
      this.editor.putLong(DogfooderSettings.DF_ACCESS_TOKEN_TIME, value);
      return this;
    }

    // Writes asynchronously and returns at once; use commit() when the caller needs the write to
    // finish and its result.
    public void apply() {
      this.editor.apply();
    }

    public boolean commit() {
      // Writes synchronously and returns whether the write succeeded.
      return this.editor.commit();
    }
  }
}
