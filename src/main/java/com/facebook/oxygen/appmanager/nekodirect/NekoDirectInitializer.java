/*
 * At low-priority startup, asks the app manager content provider to run its "init" call, but only
 * if a provider for AppManagerUris.CONTENT_AUTHORITY can be resolved. It holds an unstable client
 * while the call goes through the ContentResolver, then releases that client. Any throwable is
 * logged instead of propagated, so startup continues.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.sdk.app.appmanager.api.provider.AppManagerUris;

/**
 * Initialize the Neko Direct API if enabled on start up.
 */
public class NekoDirectInitializer implements LowPriorityInitializer {
  private final Provider<ContentResolver> contentResolver;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionContext;

  public static final NekoDirectInitializer create(InjectionContext injector, Object value) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectInitializer(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectInitializer(InjectionContext injector) {
    this.contentResolver =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    this.errorReporter =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @SuppressLint("CatchGeneralException")
  @Override
  public void run() {
    // Throwable is caught, not just Exception, so errors from the provider call also stay inside
    // this initializer. They are reported under "NekoDirectProviderInitializer".
    try {
      initProvider();
    } catch (Throwable throwable) {
      errorReporter.get().logError("NekoDirectProviderInitializer", throwable);
    }
  }

  private void initProvider() {
    final ContentProviderClient client =
        contentResolver.get().acquireUnstableContentProviderClient(
            AppManagerUris.CONTENT_AUTHORITY);
    // A null client means no provider is resolvable for the authority, for example when the
    // provider component is disabled. In that case no call is made.
    if (client == null) {
      return;
    }

    try {
      // An empty Bundle is sent, not null, because NekoDirectProvider.callUnchecked rejects null
      // extras. The client is released in finally whether or not the call throws.
      contentResolver
          .get()
          .call(
              AppManagerUris.CALL_URI,
              "init",
              null,
              new Bundle());
    } finally {
      client.release();
    }
  }
}
