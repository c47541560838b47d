package com.facebook.oxygen.appmanager.cleanup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The periodic cleanup deletes sandboxed files that no stored update claims. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicCleanupServiceTest {

  @Test
  public void periodicCleanupDeletesUnclaimedSandboxFiles() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    File sandbox = new File(app.getFilesDir(), "sandbox");
    assertTrue(sandbox.mkdirs());
    File orphan = new File(sandbox, "orphan.apk");
    assertTrue(orphan.createNewFile());

    Intent intent = new Intent("com.facebook.appmanager.cleanup.PERIODIC_CLEANUP");
    PeriodicCleanupService service =
        Robolectric.buildService(PeriodicCleanupService.class, intent).create().get();
    // An IntentService handles its intents off the main thread, where the update store is read.
    Thread worker = new Thread(() -> service.onHandleIntent(intent));
    worker.start();
    worker.join();

    assertFalse(orphan.exists());
  }
}
