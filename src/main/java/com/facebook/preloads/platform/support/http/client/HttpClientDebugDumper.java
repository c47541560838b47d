/*
 * Writes a readable snapshot of the injected OkHttpClient's configuration for diagnostics. dump
 * calls six print helpers in a fixed order: protocols, connection specs, certificate pins, cache,
 * network interceptors, then application interceptors. Each helper prints a heading and nests its
 * lines with increaseIndent. Each undoes its increases before returning on its normal path, so the
 * next section starts at the same indent. Every helper fetches the client again through the
 * provider's get() instead of keeping a reference.
 */
package com.facebook.preloads.platform.support.http.client;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import okio.ByteString;

/** A debug dumper for {@link OkHttpClient}. */
public class HttpClientDebugDumper implements Dumpable {
  private final Provider<OkHttpClient> okHttpClient =
      InjectorRegistry.getLazy(HttpClientModule.HttpClientIds.okHttpClientId,
          this.injectorScope);
  public static final HttpClientDebugDumper create(
      InjectionContext injectorScope,
      Object ignored) {
    // Entering the scope before construction and leaving it in finally keeps enter and exit paired
    // even when the constructor throws.
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new HttpClientDebugDumper(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public HttpClientDebugDumper(
      InjectionContext injectorScope) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public String getLabel() {
    return "http-client";
  }

  @Override
  public void dump(IndentingPrintStream out) {
    // Only printCache declares IOException. If it throws, the two interceptor sections after it
    // are skipped and a single failure line is printed instead.
    try {
      printProtocols(out);
      printConnectionSpecs(out);
      printCertificatePinning(out);
      printCache(out);
      printNetworkInterceptors(out);
      printApplicationInterceptors(out);
    } catch (IOException e) {
      out.println("failed: " + e);
    }
  }

  private void printProtocols(IndentingPrintStream out) {
    out.println("Protocols:");
    out.increaseIndent(2);

    for (Protocol protocol : okHttpClient.get().protocols()) {
      out.println(protocol);
    }

    out.decreaseIndent(2);
  }

  private void printConnectionSpecs(IndentingPrintStream out) {
    out.println("Connection specifications: ");
    out.increaseIndent(2);

    int connectionSpecNumber = 1;
    // Specs are numbered from 1, in the order the client returns them.
    for (ConnectionSpec connectionSpec : okHttpClient.get().connectionSpecs()) {
      out.println("#" + connectionSpecNumber);
      connectionSpecNumber++;

      out.increaseIndent(2);
      out.println("tls: " + connectionSpec.isTls());
      out.println("tls versions: " + connectionSpec.tlsVersions());
      out.println("supports tls extensions: " + connectionSpec.supportsTlsExtensions());
      out.println("cipher suits: ");

      out.increaseIndent(2);
      // A cleartext spec has no cipher suites (null).
      for (CipherSuite suite : MoreObjects.firstNonNull(connectionSpec.cipherSuites(), Collections.<CipherSuite>emptyList())) {
        out.println(suite.javaName());
      }
      // Undoes both the per-spec indent and the cipher-suite indent, 2 + 2, so the next spec's
      // number prints at the same level as this one.
      out.decreaseIndent(4);
    }

    out.decreaseIndent(2);
  }

  private void printCertificatePinning(IndentingPrintStream out) {
    out.println("Certificate pinning: ");

    CertificatePinner certificatePinner = okHttpClient.get().certificatePinner();
    try {
      // OkHttp doesn't expose list of pins, using reflection to workaround.
      Class certificatePinnerClass = certificatePinner.getClass();
      // Private fields are read by name. If any is absent or has another type, the Throwable
      // handler below prints the error under the heading, and the rest of the dump still runs.
      Field pinsField = certificatePinnerClass.getDeclaredField("pins");
      pinsField.setAccessible(true);
      @SuppressWarnings("unchecked")
      Set<Object> pins = (Set<Object>) pinsField.get(certificatePinner);

      out.increaseIndent(2);

      // Pins are numbered from 0, unlike connection specs, which start at 1.
      int pinNumber = 0;
      for (Object pin : pins) {
        out.println("#" + pinNumber + " pin:");
        out.increaseIndent(2);
        pinNumber++;

        Class pinClass = pin.getClass();
        Field patternField = pinClass.getDeclaredField("pattern");
        patternField.setAccessible(true);
        out.println("pattern: " + patternField.get(pin));

        Field hostnameField = pinClass.getDeclaredField("canonicalHostname");
        hostnameField.setAccessible(true);
        out.println("canonicalHostname: " + hostnameField.get(pin));

        Field hashAlgorithmField = pinClass.getDeclaredField("hashAlgorithm");
        hashAlgorithmField.setAccessible(true);
        out.println("hashAlgorithm: " + hashAlgorithmField.get(pin));

        Field hashField = pinClass.getDeclaredField("hash");
        hashField.setAccessible(true);
        ByteString hash = (ByteString) hashField.get(pin);
        // The raw pin hash bytes are printed as base64.
        out.println("hash: " + hash.base64());

        out.decreaseIndent(2);
      }

      out.decreaseIndent(2);
    } catch (Throwable t) {
      // Reflection was broken somehow.
      out.println("  error: " + t.toString());
    }
  }

  private void printCache(IndentingPrintStream out) throws IOException {
    Cache cache = okHttpClient.get().cache();

    // The client may have no cache; print that instead of failing.
    out.print("Cache: ");
    if (cache == null) {
      out.println("null");
      return;
    }

    out.println(cache.getClass().getName());
    out.increaseIndent(2);

    out.println("hit count: " + cache.hitCount());
    out.println("network count: " + cache.networkCount());
    out.println("request count: " + cache.requestCount());
    out.println("write abort count: " + cache.writeAbortCount());
    out.println("write success count: " + cache.writeSuccessCount());

    out.println("max size: " + cache.maxSize());
    out.println("size: " + cache.size());
    out.println("directory: " + cache.directory());

    out.println("urls: ");
    out.increaseIndent(2);

    // cache.urls() may throw IOException, which propagates up to dump. The URLs are first copied
    // into a list, then printed one per line.
    for (String url : Lists.newArrayList(cache.urls())) {
      out.println(url);
    }
    // Undoes the cache-level and URL-level indents together. The null-cache path returns before
    // either increase, so it needs no decrease.
    out.decreaseIndent(4);
  }

  private void printApplicationInterceptors(IndentingPrintStream out) {
    out.println("Application interceptors: ");
    out.increaseIndent(2);

    printInterceptors(out, okHttpClient.get().interceptors());
    out.decreaseIndent(2);
  }

  private void printNetworkInterceptors(IndentingPrintStream out) {
    out.println("Network interceptors: ");
    out.increaseIndent(2);

    printInterceptors(out, okHttpClient.get().networkInterceptors());
    out.decreaseIndent(2);
  }

  /**
   * Declared with PrintStream because only println is needed; callers pass their
   * IndentingPrintStream, so the current indentation still applies.
   */
  private void printInterceptors(
      PrintStream out,
      List<Interceptor> interceptors) {
    ArrayList<String> interceptorsClasses = new ArrayList<String>();
    for (Interceptor interceptor : interceptors) {
      interceptorsClasses.add(interceptor.getClass().getName());
    }
    // Class names are sorted, so the listing shows which interceptors are installed, not the order
    // in which they run.
    Collections.sort(interceptorsClasses);

    for (String interceptorClass : interceptorsClasses) {
      out.println(interceptorClass);
    }
  }
  private InjectionContext injectorScope;
}
