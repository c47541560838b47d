/*
 * Holds one update's fixed UpdateInfo together with replaceable download progress and listener,
 * and pushes them to the listener on request. Setters may be called from any thread, while
 * notifyListener must run on the main thread. State is read under the instance lock and the
 * listener is called after the lock is released.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.google.common.base.Optional;

public class ProgressNotifier {
    private final Provider<ThreadEnforcer> executor;
    private final UpdateInfo info;
    /**
     * Absent until setProgress is called, so a listener can be notified before any download
     * progress exists.
     */
    private Optional<DownloadProgress> progress = Optional.absent();
    private Optional<UpdateProgressListener> listener = Optional.absent();
    private InjectionContext scope;

    public ProgressNotifier(
            InjectionContext injectionContext,
            UpdateInfo info) {
        this.executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.THREAD_ENFORCER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
        this.info = info;
    }

    public UpdateInfo getInfo() {
        return this.info;
    }

    public synchronized void setProgress(DownloadProgress progress) {
        // Passing null clears the stored value back to absent instead of storing null.
        this.progress = Optional.fromNullable(progress);
    }

    public synchronized void setListener(UpdateProgressListener listener) {
        this.listener = Optional.fromNullable(listener);
    }

    /**
     * Asserts the main thread first, then copies the listener and progress under the lock; calling
     * the listener outside the lock means setters are never blocked while it updates views. With
     * no listener set it returns without doing anything.
     */
    public void notifyListener() {
        this.executor.get().assertMainThread();
        UpdateInfo info;
        Optional<DownloadProgress> progress;
        UpdateProgressListener listener;
        synchronized (this) {
            if (!this.listener.isPresent()) {
                return;
            }
            listener = this.listener.get();
            info = this.info;
            progress = this.progress;
        }
        listener.update(info, progress);
    }
}
