/*
 * Recycles holders of a ScopedBinding and the ScopedObject it entered. obtain takes one from a
 * shared pool or makes a new one, then enters the scope of the binding found under
 * DeprecatedBinding. release exits that scope and puts the holder back at the front of the pool,
 * so each obtained object should be released once.
 */
package com.facebook.inject;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayDeque;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class PooledInjectionContext {
  private static final int initialPoolSize = 32;

  private static final ArrayDeque<PooledInjectionContext> pool =
      new ArrayDeque<PooledInjectionContext>(initialPoolSize);

  private ScopedObject scope; // should always be non-null (except in the pool)
  private ScopedBinding injector; // should always be non-null (except in the pool)

  public static PooledInjectionContext obtain(
      final Object instance,
      final InjectionContext context) {
    // Returns null and enters no scope when an instance is already given or the context is null.
    if (instance != null || context == null) {
      return null;
    }
    PooledInjectionContext result;
    // The pool is shared across threads, so every access is guarded by its lock.
    synchronized (pool) {
      result = pool.pollFirst();
    }
    if (result == null) {
      result = new PooledInjectionContext();
    }
    result.injector = (ScopedBinding) context.getBinding(DeprecatedBinding.class);
    result.scope = result.injector.enterScope();
    return result;
  }

  /** Should be called when disposing this object. */
  public final void release() {
    final ScopedObject s = scope;
    if (s != null) {
      injector.exitScope(s);
      scope = null;
    }
    injector = null;
    synchronized (pool) {
      pool.addFirst(this);
    }
  }
}
