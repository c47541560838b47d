/*
 * Supplies the names AbstractKillSwitchSync asks for, linking the support_stack_rollout gatekeeper
 * to the servicesSupportStackRollout setting key. The class holds no state of its own, and every
 * override returns a constant.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.configuration.ConfigurationContract;

/**
 * Syncs the {@code support_stack_rollout} flag
 * to {@link ConfigurationContract.SettingKeys#servicesSupportStackRollout}.
 */
public class SupportStackRolloutSync extends AbstractKillSwitchSync {

  /**
   * Builds a new instance on each call; only the application Context is taken from the injection
   * context, and the second argument is ignored.
   */
  public static final SupportStackRolloutSync create(InjectionContext applicationContext, Object unused) {
    return new SupportStackRolloutSync(
            ContextProviders.getApplicationContext(applicationContext));
  }

  public SupportStackRolloutSync(Context appContext) {
    super(appContext);
  }

  @Override
  protected String getColumnName() {
    return ConfigurationContract.SettingKeys.servicesSupportStackRollout;
  }

  @Override
  public String getName() {
    return "FbServicesSupportStackRolloutSync";
  }

  @Override
  protected String getFailureTag() {
    return "FBSERVICES_SUPPORT_STACK_ROLLOUT_UPDATE_FAILED";
  }

  @Override
  protected String getFlagName() {
    return "support_stack_rollout";
  }
}
