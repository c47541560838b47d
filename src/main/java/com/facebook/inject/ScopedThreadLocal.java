/*
 * Gives each thread its own ScopedObject, made from the owner's shared state on that thread's
 * first get.
 */
package com.facebook.inject;

/* package */ class ScopedThreadLocal extends ThreadLocal<ScopedObject> {
    final ScopeOwner owner;

    ScopedThreadLocal(final ScopeOwner owner) {
      this.owner = owner;
    }

    @Override
    protected ScopedObject initialValue() {
      return createScopeState();
    }

    protected ScopedObject createScopeState() {
      return new ScopedObject(owner.state);
    }
  }
