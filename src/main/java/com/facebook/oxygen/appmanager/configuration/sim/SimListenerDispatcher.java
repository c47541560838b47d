package com.facebook.oxygen.appmanager.configuration.sim;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Dispatches notifications about SIM cards being inserted into the device to the registered {@link
 * SimListener}s.
 */
public class SimListenerDispatcher extends ListenerRegistry<SimListener> {
    private final ErrorLogger errorReporter;

    /**
     * The listener set is supplied through a Provider built from the SIM listener binding, not
     * passed in as a fixed set.
     */
    public static final SimListenerDispatcher create(InjectionContext injector, Object unused) {
        return new SimListenerDispatcher(ErrorReportingModule.getErrorLogger(injector),
                SimModule.getSimListenersProvider(injector));
    }

    public SimListenerDispatcher(ErrorLogger errorReporter, Provider<Set<SimListener>> listeners) {
        super(listeners);
        this.errorReporter = errorReporter;
    }

    /**
     * Dispatches an "Initial SIM inserted" notification to the registered listeners.
     *
     * @param firstSim The information about the first SIM that was inserted into the device.
     */
    public void dispatchFirstSim(SimInfo firstSim) {
        // A Throwable from one listener is logged and the loop continues. One failing listener
        // never stops the rest, and the error never reaches the caller.
        for (SimListener listener : getListeners()) {
            try {
                listener.onFirstSimDetected(firstSim);
            } catch (Throwable t) {
                errorReporter.logError("SimListenerDispatcher", t);
            }
        }
    }

    /**
     * Dispatches a "New SIM inserted" notification to the registered listeners.
     *
     * @param newSim The information about the new SIM that was inserted into the device.
     */
    public void dispatchNewSim(SimInfo newSim) {
        // Each listener is isolated here in the same way as in dispatchFirstSim.
        for (SimListener listener : getListeners()) {
            try {
                listener.onNewSimDetected(newSim);
            } catch (Throwable t) {
                errorReporter.logError("SimListenerDispatcher", t);
            }
        }
    }
}
