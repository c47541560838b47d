package com.facebook.oxygen.appmanager.installapi;

import android.os.Bundle;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.sdk.app.installapi.contract.OxInstallSdkException;
import com.facebook.oxygen.sdk.app.installapi.contract.common.ErrorType;

import java.util.Map;

/**
 * Answers the install API calls of SDK clients: each API name maps to one {@link Api}. A name
 * without an API is refused with an {@link OxInstallSdkException}, which the provider returns to
 * the caller under "exception".
 */
public class InstallApiHandler {

  /** One named API: takes the caller's arguments, answers with a bundle or throws. */
  public interface Api {
    Bundle call(Bundle args) throws OxInstallSdkException;
  }

  private final Map<String, Api> apis;

  public static final InstallApiHandler create(InjectionContext injector, Object unused) {
    return new InstallApiHandler(java.util.Collections.<String, Api>emptyMap());
  }

  public InstallApiHandler(Map<String, Api> apis) {
    this.apis = apis;
  }

  public Bundle handle(String apiName, Bundle args) throws OxInstallSdkException {
    Api api = apis.get(apiName);
    if (api == null) {
      throw new OxInstallSdkException(ErrorType.INTERNAL_UNRECOVERABLE, "Unknown api: " + apiName);
    }
    return api.call(args);
  }
}
