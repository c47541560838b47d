/*
 * Wires the application's startup hooks into the base class. Before initialization it detects the
 * signing signature type. The initializer is a new bootstrap object, and the dev or prod app
 * config is chosen by the build's debug flag. After initialization it starts native crash capture
 * only when the signature state reports debug mode. Uncaught exceptions go to a crash handler that
 * wraps the base class's handler.
 */
package com.facebook.oxygen.appmanager.app;

import com.facebook.acra.ACRA;
import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectorHolder;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.build.SignatureTypeDetector;
import com.facebook.oxygen.common.breakpad.PreloadsBreakpadWrapper;
import com.facebook.oxygen.common.application.ApplicationStarter;
import com.facebook.oxygen.common.application.BaseApplication;
import com.facebook.preloads.platform.common.app.AppTypeProvider;

public class AppManagerApplication extends BaseApplication implements InjectorHolder {

  public AppManagerApplication() {}

  @Override
  protected ApplicationStarter createInitializer() {
    return guardSingleInstance();
  }

  @Override
  protected void onPreInit() {
    ensureInitializer();
  }

  @Override
  protected void onPostInit() {
    // Native crash reporting and native library loading for the crash reporter happen only in
    // debug signature mode; otherwise this hook does nothing.
    if (SignatureState.isDebugMode()) {
      PreloadsBreakpadWrapper.start(this);
      ACRA.safeToLoadNativeLibraries(this);
    }
  }

  private void ensureInitializer() {
    SignatureTypeDetector.detectSignatureType(this);
  }

  @Override
  protected AppTypeProvider createPreloadManager() {
    return DebugFlags.isDebugBuild() ? AppManagerConfig.devAppConfig : AppManagerConfig.prodAppConfig;
  }

  protected AppManagerBootstrap guardSingleInstance() {
    return new AppManagerBootstrap(this);
  }

  @Override
  protected Thread.UncaughtExceptionHandler getUncaughtHandler() {
    // The base class's handler is passed in as the fallback that the crash handler delegates to.
    return new AppManagerCrashHandler(this, super.getUncaughtHandler());
  }
}
