/*
 * Builds the ActivityScopedProvider for a Context not yet cached, using the owning InjectorScopes'
 * locator.
 */
package com.facebook.inject;

import android.content.Context;

import com.facebook.common.cache.ValueCreator;

/* package */ class ScopeCreator implements ValueCreator<Context, ActivityScopedProvider> {
    final InjectorScopes owner;

    ScopeCreator(final InjectorScopes owner) {
      this.owner = owner;
    }

    @Override
    public ActivityScopedProvider createScope(final Context value) {
      return new ActivityScopedProvider(owner.injector, value);
    }
  }
