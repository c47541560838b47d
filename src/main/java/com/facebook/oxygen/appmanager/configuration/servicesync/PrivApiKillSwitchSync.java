/*
 * Supplies the four strings that AbstractKillSwitchSync asks its subclasses for: flag name, column
 * name, failure tag and task name. Each override returns a constant, and the class holds no state
 * of its own.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.configuration.ConfigurationContract;

/**
 * Syncs the {@code appmanager_fbservices_priv_api_kill_switch} flag
 * to {@link ConfigurationContract.SettingKeys#privApiKillSwitch}.
 */
public class PrivApiKillSwitchSync extends AbstractKillSwitchSync {

  /**
   * Builds a new instance on each call, unlike the shared getInstance of the secure auth syncs;
   * only the application Context is taken from the injection context.
   */
  public static final PrivApiKillSwitchSync create(InjectionContext applicationContext,
                                             Object unused) {
    return new PrivApiKillSwitchSync(ContextProviders.getApplicationContext(applicationContext));
  }

  public PrivApiKillSwitchSync(Context appContext) {
    super(appContext);
  }

  @Override
  protected String getColumnName() {
    return ConfigurationContract.SettingKeys.privApiKillSwitch;
  }

  @Override
  public String getName() {
    return "FbServicesPrivApiKillSwitchSync";
  }

  @Override
  protected String getFailureTag() {
    return "FBSERVICES_PRIV_API_KILL_SWITCH_UPDATE_FAILED";
  }

  @Override
  protected String getFlagName() {
    return "appmanager_fbservices_priv_api_kill_switch";
  }
}
