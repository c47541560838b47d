/*
 * Resumes queued installs when an eligibility token update arrives and the token factory no longer
 * reports that a refresh is needed. It pairs with the refresh that onInstallPostponed2 requests
 * for EXPIRED_ELIGIBILITY_TOKEN. Instances are created inside the given injector scope.
 */
package com.facebook.oxygen.appmanager.update.installqueue;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenListener;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory;

/**
 * Resumes the queued installs after a token has been refreshed.
 */
public class InstallQueueTokenListener implements EligibilityTokenListener {

  private final Provider<InstallQueueManager> queueManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);
  private final Provider<TokenRequestFactory> eligibilityTokenProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.TOKEN_REQUEST_FACTORY);
  private InjectionContext injectionContext;

  public static final InstallQueueTokenListener getInstance(
      InjectionContext context, Object unused) {
    try {
      // Entering the scope around construction makes the field initializers' registry lookups run
      // inside it; finally exits even on failure.
      InjectorRegistry.enterScope(context);
      return new InstallQueueTokenListener(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InstallQueueTokenListener(InjectionContext context) {
    injectionContext = new InjectionContext(0, context);
  }

  @Override
  public void onTokenUpdated(EligibilityToken token) {
    // The token argument is not read; freshness is checked through the factory, the same test
    // shouldEnqueue3 applies, so installs resumed here pass that check at this moment.
    if (eligibilityTokenProvider.get().shouldRefresh()) {
      // Token is still expired, keep waiting.
      return;
    }

    // Resume queued installs.
    queueManagerProvider.get().releaseInstallLock();
  }
}
