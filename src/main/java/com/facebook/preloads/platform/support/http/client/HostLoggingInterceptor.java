package com.facebook.preloads.platform.support.http.client;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.counters.names.CounterNames;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** A cross-cutting concern for logging the hosts that are unpinned. */
public class HostLoggingInterceptor implements Interceptor {

  /**
   * Escaped so the pattern matches a literal dot, not any character.
   */
  private static final Pattern dotPattern = Pattern.compile("\\.");
  private static final String[] trustedDomains =
      new String[]{
          "facebook.com",
          "fbcdn.net",
          "fbsbx.com",
          "freebasics.com",
          "internet.org",
          "instagram.com",
          "oculus.com",
          "whatsapp.com"
      };

  private final Provider<CountersStore> metricsLogger =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE, this.injectorScope);

  public static final HostLoggingInterceptor getInstance(
      InjectionContext injectorScope
  ) {
    return (HostLoggingInterceptor) InjectorRegistry.getInstance(HttpClientModule.HttpClientIds.hostLoggingInterceptorId, injectorScope, null);
  }

  public static final HostLoggingInterceptor create(
      InjectionContext injectorScope, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new HostLoggingInterceptor(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public HostLoggingInterceptor(
      InjectionContext injectorScope) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    // Counting failures are swallowed, and proceed sits outside the try, so logging never blocks
    // or alters the request.
    try {
      String hostname = request.url().host();
      // The raw hostname decides pinned or unpinned; the normalized form is used only in the
      // counter name.
      String normalized = normalizeHostName(hostname);

      if (isUnpinnedHost(hostname)) {
        metricsLogger.get().incrementCounter("/unpinnedhost/" + normalized);
      } else {
        metricsLogger.get().incrementCounter("/pinnedhost/" + normalized);
      }
    } catch (Exception e) {
      // Ignore exceptions to avoid breaking the app
    }
    return chain.proceed(request);
  }

  static boolean isUnpinnedHost(String host) {
    // A host counts as pinned if it ends with one of the trusted domains
    // and has at most one '.' in front of that domain.
    boolean result = true;
    // There is no break: the host is pinned if any listed domain matches with at most one dot in
    // front, so list order doesn't matter. A host equal to a listed domain has an empty front part
    // and 0 dots.
    for (String approvedDomain : trustedDomains) {
      // Check the domain ends with what we are looking for
      if (!host.equals(approvedDomain) && !host.endsWith("." + approvedDomain)) {
        continue;
      }

      // Count how many '.' we have in the front part of the domain.
      // Examples:
      //  "facebook.com" - count '.' = 0 - pinned
      //  "www.facebook.com" - count '.' = 1 - pinned
      //  "a.b.c.facebook.com" - count '.' = 3 - unpinned
      String approvedDomainFront =
          host.substring(0, host.length() - approvedDomain.length());
      Matcher m = dotPattern.matcher(approvedDomainFront);
      int count = 0;
      while (m.find()) {
        count++;
      }

      if (count <= 1) {
        result = false;
      }
    }
    return result;
  }

  static String normalizeHostName(String host) {
    // Replace characters that are not allowed in counter names
    Matcher m = CounterNames.INVALID_CHARS_PATTERN.matcher(host);
    // Every invalid character becomes "_", so different hosts can share one counter name.
    return m.replaceAll("_");
  }
  private InjectionContext injectorScope;
}
