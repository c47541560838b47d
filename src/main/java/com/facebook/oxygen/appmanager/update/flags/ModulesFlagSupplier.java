/*
 * Supplies a fixed list of thirteen feature flag names, each paired with a boolean, to the
 * gatekeeper flag system. The factory ignores its injection context and builds an instance with no
 * dependencies.
 */
package com.facebook.oxygen.appmanager.update.flags;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class ModulesFlagSupplier implements FlagSupplier {
  /** Creates a new instance. */
  public static final ModulesFlagSupplier create(InjectionContext injectionContext, Object unused) {
    return new ModulesFlagSupplier();
  }

  public ModulesFlagSupplier() {
  }

  @Override
  public Object get() {
    // Delegates to getFlags, so both accessors yield the same entries.
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // A new immutable list is built on each call. Only the modules manager killswitch carries
    // true, and every other entry carries false. Other code reads these names as exact literals:
    // ModularityGate checks appmanager_update_modularity and
    // appmanager_update_allow_non_apklite_modularity, and ReleaseFilterFactory checks
    // appmanager_factory_version_code.
    return ImmutableList.of(
          new FlagConfig("appmanager_allow_roaming_updates", false),
          new FlagConfig("appmanager_track_paused_downloads", false),
          new FlagConfig("appmanager_verify_binary_hash", false),
          new FlagConfig("appmanager_disable_updates_over_split", false),
          new FlagConfig("appmanager_enable_high_version_code", false),
          new FlagConfig("appmanager_update_modularity", false),
          new FlagConfig("appmanager_modules_manager_killswitch", true),
          new FlagConfig("appmanager_update_allow_non_apklite_modularity", false),
          new FlagConfig("appmanager_consistency_check_tracker", false),
          new FlagConfig("appmanager_use_new_sandbox_method", false),
          new FlagConfig("appmanager_factory_version_code", false),
          new FlagConfig("appmanager_remove_permission_request", false),
          new FlagConfig("appmanager_response_verify_rollout", false));
  }
}
