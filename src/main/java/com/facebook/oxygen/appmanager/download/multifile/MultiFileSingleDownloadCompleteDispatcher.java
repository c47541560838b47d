/*
 * Forwards each per-file completion in a multi-file download to every listener in an injected set.
 * The ListenerRegistry base class gets the listener set through a Provider, and dispatch calls
 * each listener in turn, logging any Throwable as a soft error so that one failing listener does
 * not stop the rest.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Dispatches single file completion events that are part of a parent multi file download
 * to {@link MultiFileSingleDownloadCompleteListener} instances.
 */
public class MultiFileSingleDownloadCompleteDispatcher extends ListenerRegistry<MultiFileSingleDownloadCompleteListener> {
    /**
     * Child context used only to resolve the error logger.
     */
    private InjectionContext scope;
    private final Provider<ErrorLogger> errorReporter;

    /**
     * Builds a new dispatcher on every call, taking its listener provider from DownloadModule. The
     * injector scope is exited in finally even if construction throws.
     */
    public static final MultiFileSingleDownloadCompleteDispatcher getInstance(final InjectionContext injectionContext, final Object moduleContext) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new MultiFileSingleDownloadCompleteDispatcher(
                injectionContext,
                DownloadModule.getDownloadProvider(injectionContext));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public MultiFileSingleDownloadCompleteDispatcher(final InjectionContext injectionContext, final Provider<Set<MultiFileSingleDownloadCompleteListener>> provider) {
        super(provider);
        this.scope = new InjectionContext(0, injectionContext);
        this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, scope);
    }

    /**
     * Dispatches single file completion events that are part of a multi file download
     * to all registered listeners.
     */
    public void dispatch(MultiFileDownloadInfo download, DownloadInfo completedFile) {
        for (MultiFileSingleDownloadCompleteListener listener : getListeners()) {
            try {
                // Throwable, not only Exception, is caught, so an error thrown by one listener is
                // logged and the remaining listeners still run.
                listener.onSingleDownloadComplete(download, completedFile);
            } catch (Throwable e) {
                errorReporter.get().logSoftError("MultiFileSingleDownloadCompleteDispatcher", e);
            }
        }
    }
}
