/*
 * Decides which status banner, if any, an activity shows, and redraws it when restricted mode or
 * watched preferences change. attach binds an activity and creates the overlay view, and detach
 * unbinds it. Change callbacks call refreshBanner, which posts updateBanner to the activity's UI
 * thread. updateBanner checks the conditions in a fixed priority and shows the first banner that
 * applies, or hides the overlay. The banner spans call back into this object's providers to change
 * the underlying state.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Window;

import com.facebook.bindings.BindingIds;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderCredentials;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.common.prefs.PreferenceKeyWatcher;
import com.facebook.preloads.platform.common.secret.Secret;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/** Displays a banner on top of the activity screen with some important information */
public class RestrictedModeBanner
    implements RestrictedModeChangeListener, PreferenceKeyWatcher {

  /**
   * Held as a volatile singleton so the double-checked getInstance publishes a fully constructed
   * object.
   */
  private static volatile RestrictedModeBanner sInstance;

  final Provider<RestrictedModeController> restrictedModeController;

  final Provider<SharedPreferences> sharedPreferences;

  private final Provider<DogfooderCredentials> appManagerSettings;

  private final Provider<BannerOverlay> bannerOverlay =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.BANNER_OVERLAY_ID);

  /**
   * Set by attach and cleared by detach. Every use first copies it to a local so the null check
   * and the later use see the same reference.
   */
  private Activity activity;

  private InjectionContext injectionContext;

  /**
   * The constructor runs between enterScope and exitScope. The finally blocks always leave the
   * scope and release the pooled context, even when construction throws.
   */
  public static final RestrictedModeBanner getInstance(InjectionContext injector, Object ignored) {
    if (sInstance == null) {
      synchronized (RestrictedModeBanner.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(sInstance, injector);
        if (scope != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              sInstance = new RestrictedModeBanner(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return sInstance;
  }

  public RestrictedModeBanner(final InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.restrictedModeController =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this.injectionContext);
    this.sharedPreferences =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext);
    this.appManagerSettings =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.DOGFOODER_CREDENTIALS_ID, this.injectionContext);
  }

  /**
   * initView must come before refreshBanner so that updateBanner has a view to show or hide.
   */
  public void attach(Activity activity) {
    this.activity = activity;
    this.bannerOverlay.get().initView(activity.getWindow());
    refreshBanner();
  }

  /**
   * After this, any updateBanner that is still queued finds no activity and returns early.
   */
  public void detach() {
    activity = null;
    bannerOverlay.get().clearView();
  }

  private void refreshBanner() {
    final Activity currentActivity = activity;
    if (currentActivity == null) {
      return;
    }

    // Callbacks may arrive on any thread. runOnUiThread runs immediately when already on the UI
    // thread and posts otherwise.
    currentActivity.runOnUiThread(new BannerRefresher(this));
  }

  final void updateBanner() {
    final Activity currentActivity = activity;
    // The activity is checked again because detach can happen between posting and running.
    if (currentActivity == null) {
      return;
    }
    Window window = currentActivity.getWindow();

    // Priority order: restricted mode, then auto updates off, then a sandbox prefix, then token
    // use disabled, then an empty token. Only the first match is shown. For example, restricted
    // mode plus a sandbox prefix shows only the restricted-mode banner.
    if (restrictedModeController.get().isRestricted()) {
      showRestrictedModeBanner(window);
    } else if (!sharedPreferences.get().getBoolean("/oxygen/app_manager/debug/enable_autoupdate", true)) {
      showAutoUpdateDisabledBanner(window);
    } else {
      String sandboxPrefix = sharedPreferences.get().getString("/http/method/sandbox_prefix", "");
      if (!TextUtils.isEmpty(sandboxPrefix)) {
        showSandboxBanner(window, sandboxPrefix);
      } else if (!appManagerSettings.get().isUseAccessToken()) {
        showDogfooderDisabledBanner(window);
      } else if (Secret.isNullOrEmpty(appManagerSettings.get().getAccessToken())) {
        showDogfooderMissingBanner(window);
      } else {
        bannerOverlay.get().hide();
      }
    }
  }

  private void showRestrictedModeBanner(Window window) {
    SpannableString ss = new SpannableString("RESTRICTED MODE ACTIVE: CLICK TO EXIT");
    // The link covers the last 13 characters: the 37-character text has "CLICK TO EXIT" at offsets
    // 24 to 37.
    ss.setSpan(new ExitRestrictedModeSpan(this), ss.length() - 13, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    bannerOverlay.get().show(window, ss, BannerOverlay.Type.WARNING);
  }

  private void showAutoUpdateDisabledBanner(Window window) {
    final SpannableString ss = new SpannableString("Auto updates are disabled. CLICK TO ENABLE");
    // The last 15 characters are exactly "CLICK TO ENABLE".
    ss.setSpan(new EnableAutoUpdatesSpan(this), ss.length() - 15, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    bannerOverlay.get().show(window, ss, BannerOverlay.Type.WARNING);
  }

  private void showSandboxBanner(Window window, final String sandboxPrefix) {
    SpannableString ss = new SpannableString(StringFormatUtil.formatStrLocaleSafe("Connected to: %s.facebook.com. CLICK TO RESET", sandboxPrefix));
    // Counting from the end keeps "CLICK TO RESET" (14 characters) linked whatever the length of
    // the prefix.
    ss.setSpan(new ResetSandboxSpan(this), ss.length() - 14, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    bannerOverlay.get().show(window, ss, BannerOverlay.Type.WARNING);
  }

  /**
   * INFO banners carry no span, so they are plain text.
   */
  private void showDogfooderDisabledBanner(Window window) {
    bannerOverlay.get().show(window, "Dogfooder token is disabled", BannerOverlay.Type.INFO);
  }

  private void showDogfooderMissingBanner(Window window) {
    bannerOverlay.get().show(window, "Dogfooder token is missing. Only public builds are available.", BannerOverlay.Type.INFO);
  }

  @Override
  public void onRestrictedModeChanged(
      final RestrictedModeController restrictedModeController,
      final RestrictedModeChangeType type) {
    refreshBanner();
  }

  @Override
  public Collection<String> getWatchedKeys() {
    // A new list is built on each call: the sandbox key, the auto-update key and the access-token
    // keys from DogfooderSettings.
    return ImmutableList.<String>builder()
        .add("/http/method/sandbox_prefix")
        .add("/oxygen/app_manager/debug/enable_autoupdate")
        .addAll(DogfooderSettings.accessTokenKeys)
        .build();
  }

  @Override
  public void onKeyChanged(String key) {
    // Any watched key refreshes the whole banner, since updateBanner re-evaluates every condition.
    refreshBanner();
  }
}
