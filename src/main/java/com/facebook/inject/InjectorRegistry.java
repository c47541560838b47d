package com.facebook.inject;

import android.content.ContentProvider;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayDeque;
import java.util.Set;

/**
 * Lookups by binding key, and the injector scope of the current thread. A lookup's scope may be an
 * injector or context, an InjectorHolder, an Android Context, Fragment or ContentProvider; anything
 * else (or null) stands for the injector of the scope entered on this thread, else the
 * application's.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class InjectorRegistry {

  /** Per thread: the entered injectors, each with the token its getValue returned. */
  private static final ThreadLocal<ArrayDeque<Object[]>> scopes =
      new ThreadLocal<ArrayDeque<Object[]>>() {
        @Override
        protected ArrayDeque<Object[]> initialValue() {
          return new ArrayDeque<Object[]>();
        }
      };

  private InjectorRegistry() {}

  /** Makes the injector the current one of this thread until the matching exitScope. */
  public static void enterScope(final Object injector) {
    InjectionContext context = toInjector(injector);
    Object token = context.getValue();
    scopes.get().push(new Object[] {context, token});
  }

  /** Puts back the injector that was current before the last enterScope. */
  public static void exitScope() {
    Object[] entry = scopes.get().pop();
    ((InjectionContext) entry[0]).setValue(entry[1]);
  }

  /** A provider that looks the key up on each get(). */
  public static <T> Provider<T> getProvider(final int key, final Object scope) {
    final Object owner = isScope(scope) ? scope : current();
    return new Provider<T>() {
      @Override
      public T get() {
        return getInstance(key, owner);
      }
    };
  }

  public static <T> Provider<T> getProvider(final int key) {
    return getProvider(key, null);
  }

  public static <T> Provider<T> getProvider(final int key, final Object scope, final Object unused) {
    return getProvider(key, scope);
  }

  /** A value looked up on the first get() and kept. */
  public static <T> Lazy<T> getLazy(final int key, final Object scope) {
    return new Lazy<T>(InjectorRegistry.<T>getProvider(key, scope));
  }

  public static <T> Lazy<T> getLazy(final int key) {
    return getLazy(key, null);
  }

  public static <T> Lazy<T> getLazy(final int key, final Object scope, final Object unused) {
    return getLazy(key, scope);
  }

  public static <T> T getInstance(final int key) {
    return getInstance(key, null);
  }

  public static <T> T getInstance(final int key, final Object scope) {
    return toInjector(scope).getInstance(key);
  }

  public static <T> T getInstance(final int key, final Object scope, final Object unused) {
    return getInstance(key, scope);
  }

  /** The set bound to the key: every contribution made to it. */
  public static <T> Set<T> getSet(final int key, final Object scope) {
    return getInstance(key, scope);
  }

  private static InjectionContext current() {
    Object[] entry = scopes.get().peek();
    return entry != null ? (InjectionContext) entry[0] : null;
  }

  private static boolean isScope(final Object scope) {
    return scope instanceof InjectionContext || scope instanceof InjectorHolder
        || scope instanceof Context || scope instanceof Fragment
        || scope instanceof ContentProvider;
  }

  static InjectionContext toInjector(final Object scope) {
    if (scope instanceof InjectionContext) {
      return (InjectionContext) scope;
    }
    if (scope instanceof InjectorHolder) {
      return ((InjectorHolder) scope).getInjector();
    }
    if (scope instanceof Context) {
      return ServiceLocator.get((Context) scope);
    }
    if (scope instanceof Fragment) {
      return ServiceLocator.get(((Fragment) scope).getContext());
    }
    if (scope instanceof ContentProvider) {
      return ServiceLocator.get(((ContentProvider) scope).getContext());
    }
    InjectionContext current = current();
    return current != null ? current : ServiceLocator.getRoot();
  }
}
