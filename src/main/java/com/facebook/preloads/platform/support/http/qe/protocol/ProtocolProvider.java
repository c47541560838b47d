/*
 * Chooses the protocol list for the HTTP client from Http2Prefs. HTTP/2 is offered only while the
 * stored reset countdown stays active and the enable flag is set; otherwise the list is HTTP/1.1
 * alone.
 */
package com.facebook.preloads.platform.support.http.qe.protocol;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.qe.prefs.Http2Prefs;
import com.google.common.collect.ImmutableList;

import okhttp3.Protocol;

public class ProtocolProvider {
  public static final ImmutableList<Protocol> http1Protocols =
      ImmutableList.of(
          Protocol.HTTP_1_1
      );

  /**
   * HTTP_1_1 stays in the list because OkHttp requires it alongside HTTP_2 as a fallback.
   */
  public static final ImmutableList<Protocol> http2Protocols =
      ImmutableList.of(
          Protocol.HTTP_1_1,
          Protocol.HTTP_2
      );
  private final Provider<Http2Prefs> http2Prefs =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.HTTP2_PREFS_ID, this.injectorScope);

  public static final ProtocolProvider get(
      InjectionContext injectorScope
  ) {
    return (ProtocolProvider) InjectorRegistry.getInstance(ProtocolModule.ProtocolIds.protocolId, injectorScope, null);
  }

  public static final ProtocolProvider create(
      InjectionContext injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new ProtocolProvider(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ProtocolProvider(
      InjectionContext injectorScope
  ) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  /**
   * Each call decrements the stored countdown before checking it, so calling this changes state.
   * With a stored count of 3, the first call stores 2 and may return HTTP/2, and the second stores
   * 1 and may too. The third stores 0 and returns HTTP/1.1, and from then on each call stores 0
   * again.
   */
  public ImmutableList<Protocol> getProtocols() {
    // If that's time to turn off qe, won't return http2Protocols here
    boolean isHttp2QeActive = http2Prefs.get().tickCountdown();
    if (isHttp2QeActive && http2Prefs.get().isHttp2Enabled()) {
      return http2Protocols;
    }

    return http1Protocols;
  }
  private InjectionContext injectorScope;
}
