package com.facebook.preloads.platform.support.http.qe.protocol;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/** DI module for the protocol provider. */
public class ProtocolModule extends InjectionModule {
  // Binding ids of this module.
  public static final class ProtocolIds {
    /**
     * Key that ProtocolProvider.get uses to look up the bound provider.
     */
    public static final int protocolId = BindingIds.BindingKeys.PROTOCOL_PROVIDER_ID;
  }
}
