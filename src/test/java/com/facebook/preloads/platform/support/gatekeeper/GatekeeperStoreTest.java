package com.facebook.preloads.platform.support.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatekeeperStoreTest {
  private static final String COUNTERS_GK = "appmanager_counter_operations";
  private static final String PERIODIC_WORK_GK = "oxygen_preloads_enable_periodicwork";

  private final List<Set<String>> changes = new ArrayList<>();
  private FeatureFlags flags;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    ServiceLocator.create(app, ImmutableList.<Module>of(new AppRootModule()));
    flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    flags.addListener(changes::add);
  }

  @Test
  public void overrideWinsAndListenersHearOnlyRealChanges() {
    assertFalse(flags.isEnabled(COUNTERS_GK));

    flags.setOverride(COUNTERS_GK, TriState.YES);
    flags.setOverride(COUNTERS_GK, TriState.YES);
    assertTrue(flags.isEnabled(COUNTERS_GK));

    flags.clearOverride(COUNTERS_GK);
    assertFalse(flags.isEnabled(COUNTERS_GK));
    assertEquals(ImmutableList.of(ImmutableSet.of(COUNTERS_GK), ImmutableSet.of(COUNTERS_GK)), changes);
  }

  @Test
  public void registeredDefaultsApplyAndUnknownNamesAreOff() {
    assertTrue(flags.isEnabled(PERIODIC_WORK_GK));
    assertFalse(flags.isEnabled("no_such_gatekeeper"));

    flags.setOverride(PERIODIC_WORK_GK, TriState.NO);
    flags.clearOverrides();
    assertTrue(flags.isEnabled(PERIODIC_WORK_GK));
    assertEquals(2, changes.size());
  }

  @Test
  public void syncInRestrictedModeFetchesNothing() {
    flags.syncFromServer();

    assertFalse(flags.hasSynced());
    assertTrue(changes.isEmpty());
  }
}
