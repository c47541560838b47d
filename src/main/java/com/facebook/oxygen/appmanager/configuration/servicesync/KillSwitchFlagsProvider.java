/*
 * Declares the kill-switch and rollout gatekeeper flags, each registered with a default of false.
 * The list is rebuilt on every call, and get returns the same list as getFlags. Three of them are
 * read by the sync tasks: the fbns soft kill switch and the fbservices kill switch by
 * FbServicesKillSwitchSync, and the identity kill switch by IdentityKillSwitchSync.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

public class KillSwitchFlagsProvider implements FlagSupplier {

  public static final KillSwitchFlagsProvider create(InjectionContext injectionContext, Object injectableSource) {
    return new KillSwitchFlagsProvider();
  }

  @Override
  public Object get() {
    return getFlags();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    return ImmutableList.of(
        new FlagConfig("appmanager_fbns_soft_killswitch", false),
        new FlagConfig("preload_fbns_token_binding_auth", false),
        new FlagConfig("preload_fbns_auth_key_rotation", false),
        new FlagConfig("preloaded_identity_services_kill_switch", false),
        new FlagConfig("appmanager_fbservices_killswitch", false),
        new FlagConfig("appmanager_fbservices_priv_api_kill_switch", false),
        new FlagConfig("support_stack_rollout", false),
        new FlagConfig("appmanager_fbservices_tos_flag_check_kill_switch", false));
  }
}
