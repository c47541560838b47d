/*
 * Sends the user from the stub install screen to another install source. That source is either a
 * store intent or a sideload page intent, both built by PreloadRedirectUtil and started through
 * ActivityNavigator. redirect uses two feature flags to choose, while redirectWithSource always
 * tries the store first and falls back to the page. Every attempted start logs its target, package
 * and result to the stubRedirect event when that event is sampled. Dependencies are lazy providers
 * from an injector created for each instance.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Context;
import android.content.Intent;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.annotations.Keep;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.preloads.integration.redirect.PreloadRedirectUtil;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class StubRedirectManager {
 InjectionContext injector;

 private final javax.inject.Provider<String> referrerProvider;

  @Keep
  public enum RedirectResult {
    /**
     * DID_NOT_REDIRECT means no start was attempted. REDIRECT_FAILED means a start was attempted
     * and the navigator reported failure.
     */
    DID_NOT_REDIRECT,
    REDIRECTED,
    REDIRECT_FAILED
  }

  private final Provider<ActivityNavigator> activityStarter;

 private final Provider<AnalyticsLogger> analyticsLoggerFactory;

 private final Provider<FeatureFlags> preloadSettings;

  /**
   * Builds a new manager on every call. The scope is entered only while the constructor runs.
   */
  public static final StubRedirectManager getInstance(InjectionContext injectionContext, Object outerContext) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new StubRedirectManager(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public StubRedirectManager(InjectionContext injectionContext) {
    this.injector = new InjectionContext(0, injectionContext);
    this.preloadSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, this.injector);
    this.activityStarter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR_ID, this.injector);
    // The referrer is looked up on each get() through this.injector at call time.
    this.referrerProvider = new RedirectReferrerProvider(this);
    this.analyticsLoggerFactory = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this.injector);
  }

  public RedirectResult redirect(Context context, String packageName) {
    boolean redirectToPlay = preloadSettings.get().isEnabled("appmanager_stub_redirect_googleplay");
    boolean redirectToSideloadPage =  preloadSettings.get().isEnabled("appmanager_stub_redirect_sideload_page");
    // The store flag takes precedence. If the store attempt does not redirect, the sideload page
    // is tried even when its own flag is off. For example, with the store flag on and the store
    // start failing, a REDIRECT_FAILED event is logged and the page result is returned.
    if (redirectToPlay) {
      if (redirectToGooglePlay(context, packageName, "redirect") == RedirectResult.REDIRECTED) {
        return RedirectResult.REDIRECTED;
      }
      return redirectToSideloadPage(context, packageName, "redirect");
    } else if (redirectToSideloadPage) {
      return redirectToSideloadPage(context, packageName, "redirect");
    } else {
      return RedirectResult.DID_NOT_REDIRECT;
    }
  }

  /**
   * Ignores both flags. The outcome depends only on whether the store redirect is enabled and on
   * whether each start succeeds.
   */
  public RedirectResult redirectWithSource(Context context, String packageName, String source) {
    RedirectResult result = redirectToGooglePlay(context, packageName, source);
    if (result == RedirectResult.REDIRECTED) {
      return RedirectResult.REDIRECTED;
    }
    return redirectToSideloadPage(context, packageName, source);
  }

  public RedirectResult redirectToGooglePlay(Context context, String packageName, String source) {
    // Returns before any logging, so a disabled store redirect leaves no analytics event.
    if (!PreloadRedirectUtil.isRedirectEnabled(context)) {
      return RedirectResult.DID_NOT_REDIRECT;
    }
    Intent marketIntent = PreloadRedirectUtil.createRedirectIntent(packageName, source);
    if (this.activityStarter.get().startActivity(context, marketIntent)) {
      logRedirectResult("google_play", packageName, RedirectResult.REDIRECTED);
      return RedirectResult.REDIRECTED;
    }
    logRedirectResult("google_play", packageName, RedirectResult.REDIRECT_FAILED);
    return RedirectResult.REDIRECT_FAILED;
  }

  public RedirectResult redirectToSideloadPage(Context context, String packageName, String source) {
    // The referrer is fetched afresh on each call, through RedirectReferrerProvider.
    Intent sideloadPageIntent = PreloadRedirectUtil.createSideloadPageIntent(packageName, this.referrerProvider.get(), source);
    if (this.activityStarter.get().startActivity(context, sideloadPageIntent)) {
      logRedirectResult("sideload_page", packageName, RedirectResult.REDIRECTED);
      return RedirectResult.REDIRECTED;
    }
    logRedirectResult("sideload_page", packageName, RedirectResult.REDIRECT_FAILED);
    return RedirectResult.REDIRECT_FAILED;
  }

  private void logRedirectResult(String redirectTarget, String packageName, RedirectResult result) {
    EventBuilder logger = this.analyticsLoggerFactory.get().log(AppManagerEvents.UiEvents.stubRedirect);
    // Parameters are added and the event is sent only when the event is sampled. Otherwise nothing
    // is recorded.
    if (logger.isSampled()) {
      logger.addParam("target", redirectTarget);
      logger.addParam("package_name", packageName);
      logger.addParam("result", result.name());
      logger.log();
    }
  }
}
