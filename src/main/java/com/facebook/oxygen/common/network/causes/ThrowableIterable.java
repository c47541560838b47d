/*
 * Iterable over a causal chain; each iterator() call starts a fresh ThrowableCauseIterator at
 * rootCause, so the chain can be walked more than once.
 */
package com.facebook.oxygen.common.network.causes;

import java.util.Iterator;

class ThrowableIterable implements Iterable<Throwable> {
    final Throwable rootCause;

    ThrowableIterable(Throwable th) {
        this.rootCause = th;
    }

    @Override // java.lang.Iterable
    public Iterator<Throwable> iterator() {
        return new ThrowableCauseIterator(this.rootCause);
    }
}
