/*
 * Sets the partner-id system property and makes the factory settings storage read it again. It
 * then writes the diagnostics dump to a cache file and checks that the factory-settings section
 * names the property as the source and shows the partner it matched.
 */
package com.facebook.oxygen.appmanager.factorysettings;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.diagnostics.DiagnosticsDumper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import start.Start;

/** The factory settings a partner ships on the device, as the diagnostics dump shows them. */
@RunWith(RobolectricTestRunner.class)
public class FactorySettingsDumpTest {

  @Test
  public void partnerIdOfTheDeviceIsNamedInTheDump() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // clearCache below drops any value read before this override, so the next read sees this
    // property.
    ShadowSystemProperties.override("ro.facebook.partnerid", "X:97FE921B-28AA-4D94-B435-A2E0B93F9E8C");
    FactorySettingsStorage storage =
        InjectorRegistry.getInstance(BindingKeys.FACTORY_SETTINGS_STORAGE, app);
    storage.clearCache();

    DiagnosticsDumper dumper = InjectorRegistry.getInstance(BindingKeys.DIAGNOSTICS_DUMPER_ID, app);
    File report = new File(app.getCacheDir(), "diagnostics.txt");
    // The dump runs on another thread and get() waits for it, rethrowing any failure wrapped in
    // ExecutionException.
    Executors.newSingleThreadExecutor().submit(() -> {
      dumper.dumpToFile(report.getPath());
      return null;
    }).get();

    String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
    // Takes everything from the factory-settings header onward; if the header is missing, indexOf
    // gives -1 and substring throws.
    String section = text.substring(text.indexOf("== DIAGNOSTICS for \"factory-settings\":"));
    // The section is passed as the failure message, so a failing run shows what the dump held.
    assertTrue(section, section.contains("source: ro.facebook.partnerid"));
    // The prefix is dropped and the case folded before the id is matched.
    assertTrue(section, section.contains("LAVA (OEM)"));
  }
}
