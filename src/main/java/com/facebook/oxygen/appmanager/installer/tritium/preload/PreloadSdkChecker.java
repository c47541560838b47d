/*
 * Answers whether the preloaded SDK is of type TRITIUM. It asks the injected SdkStatusCollector
 * once and caches the PreloadSdkInfo it returns. getInstance builds one shared instance inside the
 * application injector's scope, and isTritiumSdk reads the cached value through getSdkInfo.
 */
package com.facebook.oxygen.appmanager.installer.tritium.preload;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;

/**
 * Checks the preload SDK type.
 */
public class PreloadSdkChecker {

  public static final PreloadSdkChecker getInstance(
      InjectionContext fbAppType,
      Object withinIgnored) {
    // The volatile field is read without the lock. Creation happens under the class lock only when
    // PooledInjectionContext.obtain returns a context; when it returns null, the field is returned
    // as it is, possibly null.
    if (instance == null) {
      synchronized (PreloadSdkChecker.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, fbAppType);
        if (pooledContext != null) {
          try {
            InjectionContext applicationInjector = fbAppType.getApplicationInjector();
            try {
              // enterScope and exitScope are paired through finally so the scope is left even if
              // the constructor throws, and the outer finally always releases the pooled context.
              InjectorRegistry.enterScope(applicationInjector);
              instance = new PreloadSdkChecker(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }
  private InjectionContext scope;
  private final Provider<SdkStatusCollector> sdkInfoProvider;
  private PreloadSdkInfo sdkInfo;
  private static volatile PreloadSdkChecker instance;

  public PreloadSdkChecker(
      InjectionContext fbAppType) {
    sdkInfoProvider = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, scope);
    scope = new InjectionContext(0, fbAppType);
  }

  public boolean isTritiumSdk() {
    return getSdkInfo().sdkType == PreloadSdkInfo.SdkType.TRITIUM;
  }

  private PreloadSdkInfo getSdkInfo() {
    // Once set, the info is never fetched again, so this instance does not see a later change in
    // SDK status.
    if (null == sdkInfo) {
      sdkInfo = sdkInfoProvider.get().getPreloadSdk();
    }
    return sdkInfo;
  }
}
