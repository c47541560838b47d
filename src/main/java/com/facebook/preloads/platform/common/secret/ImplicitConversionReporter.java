/*
 * Records each time a transitional Secret is turned into a plain string. Before an ErrorLogger is
 * set, report keeps up to 20 Throwables that capture the call stacks. ReporterInitializer sets the
 * logger when it runs, which flushes those as soft errors. From then on, each report logs a
 * warning directly.
 */
package com.facebook.preloads.platform.common.secret;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.bindings.BindingIds;

import java.util.LinkedList;
import java.util.List;

public final class ImplicitConversionReporter {
    /**
     * Buffered call-stack captures; set to null once flushed, which also stops any further
     * buffering.
     */
    static List<Throwable> pendingConversions = new LinkedList();
    /**
     * Volatile so report can read it without the lock on the fast path.
     */
    static volatile ErrorLogger errorLogger = null;
    private static final Object LOCK = new Object();

    public static class ReporterInitializer implements Initializer {
        private final Provider<ErrorLogger> errorLoggerProvider;
        private InjectionContext injectionContext;

        public static final ReporterInitializer createInstance(InjectionContext injectionContext2, Object obj) {
            try {
                InjectorRegistry.enterScope(injectionContext2);
                return new ReporterInitializer(injectionContext2);
            } finally {
                InjectorRegistry.exitScope();
            }
        }

        public ReporterInitializer(InjectionContext injectionContext2) {
            this.errorLoggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
            this.injectionContext = new InjectionContext(0, injectionContext2);
        }

        @Override
        public void run() {
            ImplicitConversionReporter.setErrorLogger(this.errorLoggerProvider.get());
        }
    }

    /**
     * The first check skips the lock once a logger exists. The second check, made under the lock,
     * covers a logger set between the two checks. Reports past the 20th that arrive before a
     * logger exists are dropped.
     */
    public static void report() {
        ErrorLogger logger = errorLogger;
        if (logger != null) {
            logger.logWarning("OxpSecretImplicitStringConversion", "Transitional OxpSecret implicitly converted to string");
            return;
        }
        synchronized (LOCK) {
            if (errorLogger != null) {
                errorLogger.logWarning("OxpSecretImplicitStringConversion", "Transitional OxpSecret implicitly converted to string");
            } else if (pendingConversions != null && pendingConversions.size() < 20) {
                // Keep the call sites until an error logger is available
                pendingConversions.add(new Throwable());
            }
        }
    }

    /**
     * Only the first logger is kept; a second call leaves it in place and logs a warning through
     * it. Buffered captures go out as soft errors with their stacks, unlike the later direct
     * warnings, which carry none.
     */
    static void setErrorLogger(ErrorLogger logger) {
        synchronized (LOCK) {
            if (errorLogger == null) {
                errorLogger = logger;
                if (pendingConversions == null) {
                    return;
                }
                for (Throwable throwable : pendingConversions) {
                    errorLogger.logSoftError("OxpSecretImplicitStringConversion", "Transitional OxpSecret implicitly converted to string", throwable);
                }
                pendingConversions = null;
            } else {
                errorLogger.logWarning("OxpSecretImplicitStringConversion", "Error reporter assigned more than once");
            }
        }
    }
}
