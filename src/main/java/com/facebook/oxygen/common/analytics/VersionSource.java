/*
 * Supplies the analytics library with a cached value taken from the uid in the dogfooder
 * credentials. loadValue reads the uid when the library asks for it and records it in
 * currentVersion. VersionListener watches the dogfooder setting keys and calls refreshVersion on
 * each change. That method compares the new uid with the recorded one, then either pushes it with
 * setValue or clears the cache when it is empty. Both methods are synchronized on the instance, so
 * a load and a refresh cannot interleave. createInstance keeps one process-wide instance built
 * from the application injector.
 */
package com.facebook.oxygen.common.analytics;

import com.facebook.analytics2.logger.CachedValueSource;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.dogfooder.AppCredentials;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderCredentials;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.preloads.platform.common.prefs.PreferenceKeyWatcher;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Collection;

/**
 * A {@link CachedValueSource} that supplies the analytics library with the id from the
 * dogfooder credentials.
 */
public class VersionSource extends CachedValueSource {

  private static volatile VersionSource instance;

  /**
   * The uid last loaded or pushed; refreshVersion compares against it to skip unchanged values.
   */
  private String currentVersion;

  private InjectionContext injector;

  public static final VersionSource getInstance(InjectionContext injectionContext) {
    return (VersionSource) InjectorRegistry.getInstance(AnalyticsModule.Keys.versionSourceKey, injectionContext, null);
  }

  public static final VersionSource createInstance(
      InjectionContext injectionContext, Object unused) {
    // The unlocked read on the volatile field skips the class lock once the instance exists; a
    // null from obtain leaves the field as it is.
    if (instance == null) {
      synchronized (VersionSource.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            InjectionContext appInjector = injectionContext.getApplicationInjector();
            instance = new VersionSource(appInjector);
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public VersionSource(InjectionContext injectionContext) {
    injector = new InjectionContext(1, injectionContext);
  }

  private synchronized void refreshVersion() {
    DogfooderCredentials credentials = (DogfooderCredentials) ServiceLocator.getInstance(
        0, AppCredentials.BindingIds.dogfooderCredentialsId, injector);

    String uid = credentials.getUid();
    // Objects.equal accepts nulls, so a null uid after a null load counts as no change and returns
    // early.
    if (Objects.equal(uid, currentVersion)) {
      // No change.
      return;
    }
    currentVersion = uid;
    // For example, a uid of "" calls clear(), while a uid of "42" calls setValue("42").
    if (Strings.isNullOrEmpty(currentVersion)) {
      clear();
    } else {
      setValue(currentVersion);
    }
  }

  @Override
  protected synchronized String loadValue() {
    DogfooderCredentials credentials = (DogfooderCredentials) ServiceLocator.getInstance(
        0, AppCredentials.BindingIds.dogfooderCredentialsId, injector);

    // Recording the loaded uid here lets a later refresh with the same uid return early without
    // pushing it again.
    currentVersion = credentials.getUid();
    return currentVersion;
  }

  /**
   * Refreshes the {@link VersionSource} when one of the dogfooder settings changes.
   */
  public static class VersionListener implements PreferenceKeyWatcher {

    private InjectionContext injector;

    public static final VersionListener createInstance(
        InjectionContext injectionContext, Object unused) {
      return new VersionListener(injectionContext);
    }

    public VersionListener(InjectionContext injectionContext) {
      injector = new InjectionContext(1, injectionContext);
    }

    @Override
    public Collection<String> getWatchedKeys() {
      // Every dogfooder setting key is watched, so changes that leave the uid alone still trigger
      // a refresh, which then returns early.
      return DogfooderSettings.allKeys;
    }

    /**
     * The changed key is ignored; the shared VersionSource is resolved and re-reads the
     * credentials.
     */
    @Override
    public void onKeyChanged(String key) {
      ((VersionSource) ServiceLocator.getInstance(
          0, AnalyticsModule.Keys.versionSourceKey, injector)).refreshVersion();
    }
  }
}
