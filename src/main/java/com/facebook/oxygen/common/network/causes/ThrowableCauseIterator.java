/*
 * Walks a Throwable and then each getCause() link in turn, starting with the given throwable
 * itself, until a null cause ends the walk.
 */
package com.facebook.oxygen.common.network.causes;

import java.util.Iterator;

public class ThrowableCauseIterator implements Iterator<Throwable> {
    private Throwable currentCause;

    public ThrowableCauseIterator(Throwable th) {
        this.currentCause = th;
    }

    public static Iterable<Throwable> causalChain(Throwable th) {
        return new ThrowableIterable(th);
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.currentCause != null;
    }

    @Override // java.util.Iterator
    public Throwable next() {
        return nextCause();
    }

    /**
     * Returns the current link and steps to its cause; a null start makes hasNext false at once,
     * so the walk is empty.
     */
    public Throwable nextCause() {
        Throwable th = this.currentCause;
        this.currentCause = th.getCause();
        return th;
    }

    @Override // java.util.Iterator
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
