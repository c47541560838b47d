package com.facebook.oxygen.common.network;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.network.matcher.ExceptionMatcher;
import com.google.common.collect.ImmutableList;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Tells failures of the network itself (no connection, timeouts, unreachable hosts) apart from
 * errors worth reporting. A throwable counts when it or any of its causes matches.
 */
public class NetworkExceptionManager {

  /** What to do with a matched exception. */
  public enum NetworkExceptionAction {
    /** An expected failure of the device's connection: not reported. */
    IGNORE,
  }

  private static final ImmutableList<ExceptionMatcher<?>> MATCHERS =
      ImmutableList.<ExceptionMatcher<?>>of(
          ExceptionMatcher.forClass(UnknownHostException.class)
              .withAction(NetworkExceptionAction.IGNORE).build(),
          ExceptionMatcher.forClass(ConnectException.class)
              .withAction(NetworkExceptionAction.IGNORE).build(),
          ExceptionMatcher.forClass(NoRouteToHostException.class)
              .withAction(NetworkExceptionAction.IGNORE).build(),
          ExceptionMatcher.forClass(SocketTimeoutException.class)
              .withAction(NetworkExceptionAction.IGNORE).build(),
          ExceptionMatcher.forClass(SocketException.class)
              .withAction(NetworkExceptionAction.IGNORE).build(),
          ExceptionMatcher.forClass(SSLHandshakeException.class)
              .withMessageContains("Connection closed by peer")
              .withAction(NetworkExceptionAction.IGNORE).build());

  public static final NetworkExceptionManager create(InjectionContext injector, Object unused) {
    return new NetworkExceptionManager();
  }

  public boolean isNetworkException(Throwable throwable) {
    for (ExceptionMatcher<?> matcher : MATCHERS) {
      if (matcher.match(throwable).success) {
        return true;
      }
    }
    return false;
  }
}
