/*
 * Injection module that exposes PackageQueryCounter as the PackageAccessListener. getInstance
 * fetches the counter bound under reporterKey and returns it unchanged through provideListener.
 */
package com.facebook.oxygen.appmanager.common.packagequery.counters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager.PackageAccessListener;

/**
 * Binds {@link PackageQueryCounter} as the package access listener.
 */
public class PackageQueryCounterModule extends InjectionModule {

  public static final PackageAccessListener getInstance(final InjectionContext $injector,
      Object $assistedArg) {
    return provideListener(PackageQueryCounter.getInstance($injector));
  }

  static PackageAccessListener provideListener(PackageQueryCounter counter) {
    return counter;
  }

  /** Binding Keys. */
  public static final class QueryCounterBindingIds {
    /**
     * counterKey is the binding for the listener interface; reporterKey is the binding for the
     * concrete counter.
     */
    public static final int counterKey = BindingIds.BindingKeys.PACKAGE_ACCESS_LISTENER;
    public static final int reporterKey = BindingIds.BindingKeys.PACKAGE_QUERY_COUNTER;
  }
}
