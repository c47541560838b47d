package com.facebook.oxygen.appmanager.phoenix.core;

import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * Hands a Tritium install update callback to {@link PhoenixService} as an "install_callback"
 * request, keeping its extras (phoenix_update_id and the installer status).
 */
public class TritiumInstallUpdateHandler {

  private final Provider<PhoenixServiceContract> contract;

  public static final TritiumInstallUpdateHandler create(InjectionContext context, Object unused) {
    return new TritiumInstallUpdateHandler(context);
  }

  public TritiumInstallUpdateHandler(InjectionContext context) {
    contract = InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT, context);
  }

  public void handleCallback(Intent intent) {
    Intent request = new Intent(intent);
    request.setAction("install_callback");
    contract.get().startJob(request);
  }
}
