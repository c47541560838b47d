/*
 * Runs the DiagnosticsDumper bound in the app's injector into a file under the cache directory and
 * reads the text back. The dump runs on a single-thread executor, and get() waits for it and
 * rethrows any failure. The test then requires the version header and each listed section header,
 * each appearing after the one before.
 */
package com.facebook.oxygen.common.diagnostics;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dumper bound in the app writes the header and every registered source, in label order. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsDumperTest {

  @Test
  public void dumpsEverySourceToTheFile() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    DiagnosticsDumper dumper =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.DIAGNOSTICS_DUMPER_ID, app);
    File report = new File(app.getCacheDir(), "diagnostics.txt");

    // As the diagnostics screen does: off the main thread, which some sources require.
    Executors.newSingleThreadExecutor().submit(() -> {
      dumper.dumpToFile(report.getPath());
      return null;
    }).get();

    String text = new String(Files.readAllBytes(report.toPath()));
    assertTrue(text.contains("== App version: "));
    String[] labels = {"android-build", "app-build", "app-threads", "diagnostics-mode",
        "health-stats", "my-package-info", "shared-prefs"};
    // Starting at -1 lets a label found at offset 0 pass, while a missing label returns -1 and
    // fails the check.
    int previous = -1;
    for (String label : labels) {
      int at = text.indexOf("== DIAGNOSTICS for \"" + label + "\":");
      assertTrue(label, at > previous);
      previous = at;
    }
  }
}
