/*
 * Attaches an uncaught-exception handler to a thread without displacing one it already has: when a
 * handler is present, both are combined into a ChainedUncaughtExceptionHandler that calls each in
 * turn. Merging flattens existing chains and removes duplicates, reusing an existing chain object
 * when there is one.
 */
package com.facebook.oxygen.common.threads;

import android.annotation.SuppressLint;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadHandlers {
    public static <T extends Thread> T withUncaughtHandler(T t, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = t.getUncaughtExceptionHandler();
        // A thread with no handler of its own reports its ThreadGroup, so that case counts as
        // having none and the new handler is set alone.
        if (uncaughtExceptionHandler2 == null || uncaughtExceptionHandler2 == t.getThreadGroup()) {
            t.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        } else {
            t.setUncaughtExceptionHandler(ChainedUncaughtExceptionHandler.merge(uncaughtExceptionHandler, uncaughtExceptionHandler2));
        }
        return t;
    }

    private static class ChainedUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final ConcurrentLinkedQueue<Thread.UncaughtExceptionHandler> handlers;

        private static ChainedUncaughtExceptionHandler merge(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Thread.UncaughtExceptionHandler uncaughtExceptionHandler2) {
            ChainedUncaughtExceptionHandler chainedUncaughtExceptionHandler;
            // Insertion order is call order: the new handler's entries come first, then the
            // existing ones, and a handler already present is added only once; e.g. new C onto
            // chain [A, B] gives [C, A, B].
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            if (uncaughtExceptionHandler instanceof ChainedUncaughtExceptionHandler) {
                chainedUncaughtExceptionHandler = (ChainedUncaughtExceptionHandler) uncaughtExceptionHandler;
                linkedHashSet.addAll(chainedUncaughtExceptionHandler.handlers);
            } else {
                linkedHashSet.add(uncaughtExceptionHandler);
                chainedUncaughtExceptionHandler = null;
            }
            if (uncaughtExceptionHandler2 instanceof ChainedUncaughtExceptionHandler) {
                ChainedUncaughtExceptionHandler chainedUncaughtExceptionHandler2 = (ChainedUncaughtExceptionHandler) uncaughtExceptionHandler2;
                linkedHashSet.addAll(chainedUncaughtExceptionHandler2.handlers);
                // When the existing handler is a chain it is the one reused, even if the new one
                // is a chain too.
                chainedUncaughtExceptionHandler = chainedUncaughtExceptionHandler2;
            } else {
                linkedHashSet.add(uncaughtExceptionHandler2);
            }
            if (chainedUncaughtExceptionHandler == null) {
                return new ChainedUncaughtExceptionHandler(linkedHashSet);
            }
            // Refilling in place keeps the same object valid for each thread already holding it.
            chainedUncaughtExceptionHandler.handlers.clear();
            chainedUncaughtExceptionHandler.handlers.addAll(linkedHashSet);
            return chainedUncaughtExceptionHandler;
        }

        private ChainedUncaughtExceptionHandler(Collection<Thread.UncaughtExceptionHandler> collection) {
            this.handlers = new ConcurrentLinkedQueue<>(collection);
        }

        @Override // java.lang.Thread.UncaughtExceptionHandler
        @SuppressLint({"CatchGeneralException"})
        public void uncaughtException(Thread thread, Throwable th) {
            Error error = null;
            RuntimeException runtimeException = null;
            // Each handler runs even if an earlier one throws; the queue's iteration does not fail
            // while merge clears and refills it.
            for (Thread.UncaughtExceptionHandler uncaughtExceptionHandler : this.handlers) {
                try {
                    uncaughtExceptionHandler.uncaughtException(thread, th);
                } catch (Error e) {
                    error = e;
                } catch (RuntimeException e2) {
                    runtimeException = e2;
                }
            }
            // The last Error caught is rethrown in preference to the last RuntimeException;
            // earlier ones of each kind are dropped.
            if (error != null) {
                throw error;
            }
            if (runtimeException != null) {
                throw runtimeException;
            }
        }
    }
}
