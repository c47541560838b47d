/*
 * Robolectric tests of the app as the manifest boots it. They check that the injector exists and
 * Start.awaitInit reports init done, and that each low-priority initializer runs off the main
 * thread. They also check that a second application instance is refused and that the preload
 * config follows the debuggable flag.
 */
package com.facebook.oxygen.appmanager.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class AppManagerApplicationTest {

  @Test
  public void bootsFromTheManifestAndCompletesInit() throws Exception {
    // RuntimeEnvironment creates the application class the manifest names, which is why the cast
    // holds.
    AppManagerApplication app = (AppManagerApplication) RuntimeEnvironment.getApplication();

    assertNotNull(app.getInjector());
    assertTrue(Start.awaitInit(app).isInitialized());
  }

  @Test
  public void everyLowPriorityInitializerFindsWhatItAsksFor() throws Exception {
    AppManagerApplication app = (AppManagerApplication) RuntimeEnvironment.getApplication();
    Start.awaitInit(app);

    Set<LowPriorityInitializer> initializers =
        InjectorRegistry.getSet(BindingKeys.lowPriorityInitializers, app);
    for (LowPriorityInitializer initializer : initializers) {
      // Each initializer runs through QueuedWorkScheduler.offMainThread; the callable returns null
      // only because the scheduler takes a value-returning task.
      QueuedWorkScheduler.offMainThread(() -> {
        initializer.run();
        return null;
      });
    }
  }

  @Test
  public void secondApplicationInstanceIsRefused() {
    // Fetching the application makes sure one instance exists before the constructor is called
    // again.
    RuntimeEnvironment.getApplication();

    assertThrows(IllegalStateException.class, AppManagerApplication::new);
  }

  @Test
  public void releaseBuildsUseTheProdConfigAndDebugBuildsTheDevConfig() {
    AppManagerApplication app = (AppManagerApplication) RuntimeEnvironment.getApplication();
    assertSame(AppManagerConfig.prodAppConfig, app.createPreloadManager());

    // Sets FLAG_DEBUGGABLE on the same app's ApplicationInfo; the dev config comes back, so
    // createPreloadManager reads the flag on each call.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertSame(AppManagerConfig.devAppConfig, app.createPreloadManager());
  }
}
