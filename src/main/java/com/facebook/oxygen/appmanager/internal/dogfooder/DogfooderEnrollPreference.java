package com.facebook.oxygen.appmanager.internal.dogfooder;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.sso.SsoSessionWorker;

/**
 * Enrolls this device as a dogfooder: a click asks for a login checkpoint, which takes the
 * employee's session from the family app that holds one.
 */
public class DogfooderEnrollPreference extends Preference {
  private final Provider<SsoSessionWorker> ssoSessionWorker;

  public DogfooderEnrollPreference(Context context) {
    super(context);
    ssoSessionWorker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, context);
    setTitle("Enroll");
    setSummary("Take the employee login of the family apps.");
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    ssoSessionWorker.get().notifyLoginCheckpoint();
  }
}
