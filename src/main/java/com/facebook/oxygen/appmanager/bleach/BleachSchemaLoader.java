/*
 * Builds a BleachSchema from a bundled raw text resource holding one event name per line. A single
 * instance is created lazily in the application injector's scope, and get fetches it through the
 * registry by BleachModule's context key. load re-reads and re-parses the resource on every call;
 * BleachEventFilter keeps the result so it reads the file only until one load succeeds.
 */
package com.facebook.oxygen.appmanager.bleach;

import android.content.Context;

import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public final class BleachSchemaLoader implements SchemaLoader {
  private static volatile BleachSchemaLoader instance;
  private final Provider<Context> contextProvider;
  private InjectionContext injectionContext;

  public static final BleachSchemaLoader get(final InjectionContext injector) {
    return ((BleachSchemaLoader) InjectorRegistry.getInstance(BleachModule.Keys.contextKey, injector, null));
  }

  /**
   * Double-checked creation: the volatile field is checked again under the class lock via obtain,
   * and the scope entered for construction is exited in finally even if the constructor throws.
   */
  public static final BleachSchemaLoader getInstance(final InjectionContext injector, final Object ignored) {
    if (instance == null) {
      synchronized (BleachSchemaLoader.class) {
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            InjectionContext rootInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(rootInjector);
              instance = new BleachSchemaLoader(rootInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            guard.release();
          }
        }
      }
    }
    return instance;
  }

  public BleachSchemaLoader(
      final InjectionContext injector
  ) {
    contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public BleachSchema load() throws IOException {
    final ImmutableSet<String> eventNames;

    try (final InputStream inputStream =
             contextProvider.get().getResources().openRawResource(com.facebook.R.raw.bleach_events)) {
      final Charset utf8Charset = Charset.forName("UTF-8");
      final CharsetDecoder charsetDecoder = utf8Charset.newDecoder();
      // REPORT makes bad UTF-8 bytes throw a CharacterCodingException, which is an IOException,
      // instead of being silently replaced, so a corrupt file fails the whole load and counts as a
      // load failure in BleachEventFilter.
      charsetDecoder.onMalformedInput(CodingErrorAction.REPORT);
      charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPORT);

      final BufferedReader reader = new BufferedReader(
          new InputStreamReader(inputStream, charsetDecoder));

      final ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<>();
      String line;

      while ((line = reader.readLine()) != null) {
        // Only lines whose first character is # are skipped; every other line is kept exactly as
        // read, untrimmed, so an empty line adds "" and "  foo" never matches "foo". For lines "#
        // x", "a", "a", "" the set is {a, ""}, since duplicates collapse.
        if (line.startsWith("#")) {
          continue;
        }

        builder.add(line);
      }
      eventNames = builder.build();
    }

    return new BleachSchema(eventNames);
  }
}
