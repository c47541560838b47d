package com.facebook.oxygen.common.application;

import android.app.Application;
import android.content.Context;

import com.facebook.inject.InjectorHolder;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.errorreporting.acra.AcraInitializer;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeControllerImpl;
import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

/**
 * Thin shim that contains minimal logic needed to initialize and start the app in a process.
 */
public abstract class BaseApplication extends Application implements InjectorHolder {

  /**
   * Static, so the guard covers every construction in the process; a second one throws.
   */
  private static boolean instanceCreated;
  private ApplicationStarter initializer;

  private AppTypeProvider preloadManager;

  private static synchronized void guardSingleInstance() {
    if (instanceCreated) {
      throw new IllegalStateException("Multiple instances of the Application object"
          + " were created.");
    }
    instanceCreated = true;
  }

  protected BaseApplication() {
    guardSingleInstance();
  }

  /**
   * Order matters: restricted mode, then preloads (error reporting reads flavor and app name from
   * them), error reporting, SoLoader, and lastly the initializer.
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    initRestrictedMode();

    initPreloads();

    onPreInit();

    initErrorReporting();

    initSoLoader();
    onPostInit();

    // Created here so getInjector() works before onCreate(); the call in onCreate then does
    // nothing.
    ensureInitializer();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ensureInitializer();
    initializer.start();
  }

  protected ApplicationStarter getInitializer() {
    ensureInitializer();
    return initializer;
  }

  /**
   * Synchronized so concurrent callers get one shared initializer.
   */
  private synchronized void ensureInitializer() {
    if (initializer == null) {
      initializer = createInitializer();
    }
  }

  public void initRestrictedMode() {
    RestrictedModeState.setDelegate(new RestrictedModeControllerImpl.FileBackedDelegate());
  }

  public void initPreloads() {
    preloadManager = createPreloadManager();
    AppTypeProvider.setInstance(preloadManager);
  }

  /**
   * Creates and registers the manager on first use if initPreloads has not run yet.
   */
  public AppTypeProvider getPreloadManager() {
    if(preloadManager == null) {
      initPreloads();
    }
    return preloadManager;
  }

  private void initErrorReporting() {
    AppTypeProvider appTypeProvider = getPreloadManager();
    AcraInitializer.init(
        this,
        appTypeProvider.getFlavor(),
        appTypeProvider.getAppName(),
        getUncaughtHandler());
  }

  /**
   * The handler returned here is the one passed to error reporting; override to supply another.
   */
  protected Thread.UncaughtExceptionHandler getUncaughtHandler() {
    return Thread.getDefaultUncaughtExceptionHandler();
  }

  /**
   * Initializes SO loader. Called after {@link #onPreInit()} and before {@link #onPostInit()}.
   *
   * <p>The default implementation calls {@link SoLoader#init(Context, int)} with a flag of 0.
   */
  protected void initSoLoader() {
    loadSoLibraries(0 /* flag */);
  }

  /**
   * Calls {@link SoLoader#init(Context, int)} with the given flag. Convenience method for
   * subclasses who override {@link #initSoLoader()}.
   */
  protected void loadSoLibraries(int flags) {
    // The checked IOException is rethrown unchecked, so a failed SoLoader init aborts startup.
    try {
      SoLoader.init(this, flags);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected abstract AppTypeProvider createPreloadManager();

  protected abstract ApplicationStarter createInitializer();

  /**
   * Delegates to the initializer and creates it if needed.
   */
  @Override
  public ServiceLocator getInjector() {
    return getInitializer().getInjector();
  }

  /**
   * Called before most initialization work is done.
   *
   * Initialization of the SoLoader and error reporting occurs *after*
   * this method.
   */
  protected void onPreInit() {
    // no-op default implementation
  }

  /**
   * Called after error reporting and SoLoader but before the initializer is created.
   */
  protected void onPostInit() {
    // no-op default implementation
  }
}
