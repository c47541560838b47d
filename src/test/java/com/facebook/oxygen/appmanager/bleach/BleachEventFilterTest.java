/*
 * Checks the BleachEventFilter taken from the app's injected event filter set. An unknown event
 * name is always reported as a soft error, but it is only filtered out while the enforcing flag is
 * on and the kill switch is off. Known names pass in every case. Flags are switched through
 * FeatureFlags overrides, and the reports are caught by replacing the error reporter's sender.
 */
package com.facebook.oxygen.appmanager.bleach;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.facebook.analytics2.logger.EventFilter;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.facebook.acra.CrashReportData;
import com.facebook.acra.ErrorReporter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import start.Start;

/** Event names checked against the bleach_events schema, through the analytics filter set. */
@RunWith(RobolectricTestRunner.class)
public class BleachEventFilterTest {
  private EventFilter filter;
  private FeatureFlags flags;
  private final List<CrashReportData> reports = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Routes every crash report into the list so soft errors can be looked for.
    ErrorReporter.getInstance().setReportSender(reports::add);
    flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    // The filter set can hold several filters; findFirst().get() throws if no BleachEventFilter is
    // bound.
    filter = InjectorRegistry.<EventFilter>getSet(BindingKeys.EVENT_FILTERS_ID, app).stream()
        .filter(f -> f instanceof BleachEventFilter).findFirst().get();
  }

  @Test
  public void unknownNamesAreReportedAndOnlyBlockedWhileEnforcing() throws Exception {
    // With no flags set, a known and an unknown name both pass, and the unknown one is still
    // reported.
    assertFalse(filter.shouldFilter("appmanager_phx_update_downloaded"));
    assertFalse(filter.shouldFilter("no_such_event"));
    assertTrue(reported("Bad event name: no_such_event"));

    // Enforcing blocks the unknown name only; the known name keeps passing.
    flags.setOverride("appmanager_bleach_enforcing", TriState.YES);
    assertTrue(filter.shouldFilter("no_such_event"));
    assertFalse(filter.shouldFilter("appmanager_phx_update_downloaded"));

    // The kill switch wins over enforcing, so the unknown name passes again.
    flags.setOverride("appmanager_bleach_killswitch", TriState.YES);
    assertFalse(filter.shouldFilter("no_such_event"));
  }

  /** Reports are sent from the error reporter's executor. */
  private boolean reported(String message) throws InterruptedException {
    // Polls up to 100 times with a 20 ms sleep, about two seconds, before giving up.
    for (int i = 0; i < 100; i++) {
      if (reports.stream().anyMatch(r -> message.equals(r.get("soft_error_message")))) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
