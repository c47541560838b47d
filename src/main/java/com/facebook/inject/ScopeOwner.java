package com.facebook.inject;

/**
 * Keeps the scope of each thread for a root injector; a thread starts in the application scope.
 */
/* package */ class ScopeOwner {
  final ServiceLocator state;
  final ScopedThreadLocal scopes = new ScopedThreadLocal(this);

  ScopeOwner(final ServiceLocator state) {
    this.state = state;
  }
}
