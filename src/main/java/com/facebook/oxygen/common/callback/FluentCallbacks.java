package com.facebook.oxygen.common.callback;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Tracks future callbacks by key and ties them to the given {@link LifecycleOwner}. A callback is
 * only dispatched once the lifecycle is at least created, and it is dropped when the lifecycle is
 * destroyed. Callbacks are set up through the returned {@link KeyBinder}.
 */
public class FluentCallbacks {

    //==================================================
    // LISTENERS TRACKING
    //==================================================

    final SetMultimap<String, FluentFutureCallback> listenersByKey;

    //==================================================
    // INJECTED FIELDS
    //==================================================

    private final Provider<ListeningExecutorService> listeningExecutorProvider;
    final Provider<ExecutorService> executorProvider;
    private InjectionContext injectionContext;

    //==================================================
    // INJECTOR INTEGRATION
    //==================================================

    public static final FluentCallbacks create(final InjectionContext injector, final Object ignored) {
        try {
            InjectorRegistry.enterScope(injector);
            return new FluentCallbacks(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    FluentCallbacks(final InjectionContext injectorLike) {
        listeningExecutorProvider = InjectorRegistry.getProvider(BindingKeys.BACKGROUND_EXECUTOR, injectionContext);
        executorProvider = InjectorRegistry.getProvider(BindingKeys.UI_EXECUTOR, injectionContext);
        listenersByKey = Multimaps.synchronizedSetMultimap(HashMultimap.<String, FluentFutureCallback>create());
        injectionContext = new InjectionContext(0, injectorLike);
    }

    //==================================================
    // PUBLIC API
    //==================================================

    /**
     * Builder entry point.
     */
    public <T> KeyBinder<T> forFuture(ListenableFuture<T> future) {
        return createBuilder(future);
    }

    public <T> KeyBinder<T> createBuilder(ListenableFuture<T> future) {
        DebugLogger.verbose("FluentCallbacks2", "Initialized");
        return new FluentCallbackBuilder<>(future);
    }

    /**
     * Indicates whether listeners are active/registered for the key.
     */
    public synchronized boolean hasListeners(String key) {
        // True while at least one callback for the key is registered and has neither dispatched
        // nor been removed.
        return !listenersByKey.get(key).isEmpty();
    }

    protected synchronized boolean hasListener(String key, FluentFutureCallback listener) {
        return listenersByKey.get(key).contains(listener);
    }

    /**
     * Callbacks dropped here may still be attached to their future, but they return early without
     * dispatching.
     */
    synchronized void removeAllListeners(String key) {
        listenersByKey.removeAll(key);
    }

    synchronized void removeListeners(String key, final Set<FluentFutureCallback> listeners) {
        listenersByKey.get(key).removeAll(listeners);
    }

    synchronized void removeListener(String key, final FluentFutureCallback listener) {
        listenersByKey.get(key).remove(listener);
    }

    static void assertOnMainThread() {
        checkMainThread();
    }

    /**
     * Make sure we are on the main thread.
     */
    private static void checkMainThread() {
        // Throws AssertionError, an Error, so catch(Exception) blocks do not swallow it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError(
                    "Must be called on the main thread to avoid lifecycle race conditions");
        }
    }

    //==================================================
    // CALLBACK MANAGER
    //==================================================

    protected class FluentFutureCallback<T> implements FutureCallback<T> {
        /**
         * A callback delivers at most once: it must still be registered for its key, and it
         * unregisters itself before dispatching.
         */
        private final String key;
        private final LifecycleOwner lifecycleOwner;
        /**
         * When true, completing also removes listenersToRemove, the callbacks registered earlier
         * under the same key.
         */
        private final boolean oneShot;
        private final Set<FluentFutureCallback> listenersToRemove;
        final FutureCallback<T> delegate;
        private final Executor callbackExecutor;

        FluentFutureCallback(
                final String key,
                final LifecycleOwner lifecycleOwner,
                final boolean oneShot,
                final Set<FluentFutureCallback> listenersToRemove,
                final FutureCallback<T> delegate,
                final Executor callbackExecutor) {
            this.key = key;
            this.lifecycleOwner = lifecycleOwner;
            this.oneShot = oneShot;
            this.listenersToRemove = listenersToRemove;
            this.delegate = delegate;
            this.callbackExecutor = callbackExecutor;
        }

        @Override
        public void onSuccess(final T result) {
            // Make sure we are running on the main thread before continuing in a post-task
            checkMainThread();

            // Allow right away if we are good for a callback, otherwise add the OnCreate
            // lifecycle that resolves the lifecycle state when its visible to execute the callback
            if (isLifecycleAtLeastCreated()) {
                dispatchSuccess(result);
            } else {
                // Before CREATED the result waits for ON_CREATE. The observer stays attached, but
                // a repeat dispatch finds this callback unregistered and returns.
                lifecycleOwner
                        .getLifecycle()
                        .addObserver(new LifecycleObserver() {
                            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                            void onCreate() {
                                dispatchSuccess(result);
                            }
                        });
            }
        }

        private void dispatchSuccess(final T result) {
            // Make sure the listener is still allowed to get a callback
            if (!hasListener(key, this)) {
                // A callback removed by replacement, by a sibling's completion or by ON_DESTROY
                // stops here.
                return;
            }

            // Make sure listeners are remove first, then unregister self
            removeSiblings();
            // Unregistering before posting means a later onSuccess, onFailure or ON_CREATE cannot
            // deliver a second time.
            unregister();

            // Disptach the result
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The delegate runs on the executor chosen in the builder, not on the thread
                    // that checked the lifecycle.
                    delegate.onSuccess(result);
                }
            });
        }

        @Override
        public void onFailure(final Throwable throwable) {
            // Make sure we are running on the main thread before continuing in a post-task
            checkMainThread();

            // Allow right away if we are good for a callback, otherwise add the OnCreate
            // lifecycle that resolves the lifecycle state when its visible to execute the callback
            if (isLifecycleAtLeastCreated()) {
                dispatchFailure(throwable);
            } else {
                lifecycleOwner
                        .getLifecycle()
                        .addObserver(new LifecycleObserver() {
                            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                            void onCreate() {
                                dispatchFailure(throwable);
                            }
                        });
            }
        }

        /**
         * Same gate and order as dispatchSuccess; success and failure share one registration, so
         * only the first to arrive is delivered.
         */
        private void dispatchFailure(final Throwable throwable) {
            // Make sure the listener is still allowed to get a callback
            if (!hasListener(key, this)) {
                return;
            }

            // Make sure listeners are remove first, then unregister self
            removeSiblings();
            unregister();

            // Disptach the throwable
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    delegate.onFailure(throwable);
                }
            });
        }

        private boolean isLifecycleAtLeastCreated() {
            // True for CREATED, STARTED and RESUMED; false for INITIALIZED and DESTROYED.
            return lifecycleOwner
                    .getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.CREATED);
        }

        private void removeSiblings() {
            // Example: A subscribes under "k", then B with removingOnComplete; B's set is {A}, so
            // when B completes A is removed and A's later result is ignored.
            if (oneShot) {
                removeListeners(key, listenersToRemove);
            }
        }

        private void unregister() {
            removeListener(key, this);
        }
    }

    //==================================================
    // BUILDER
    //==================================================

    public interface KeyBinder<T> {
        LifecycleBinder<T> forKey(final String key);

        OwnerBinder<T> withName(String name);

        OwnerBinder<T> named(String name);
    }

    /**
     * The developer screens' chain: a name, an owner, then build and addCallback. Callbacks run on
     * the UI executor; with a lifecycle owner they replace the earlier ones under the name and are
     * dropped once the owner is destroyed.
     */
    public interface OwnerBinder<T> {
        OwnerBinder<T> withOwner(Object owner);

        OwnerBinder<T> attachedTo(Object owner);

        OwnerBinder<T> boundTo(Object owner);

        OwnerBinder<T> withDefaults();

        OwnerBinder<T> onUiThread();

        OwnerBinder<T> onBackgroundThread();

        OwnerBinder<T> dropIfDetached();

        OwnerBinder<T> cancelOnDestroy();

        OwnerBinder<T> build();

        OwnerBinder<T> start();

        OwnerBinder<T> asQuery();

        OwnerBinder<T> asMutation();

        void addCallback(FutureCallback<T> callback);

        void start(FutureCallback<T> callback);

        void subscribe(FutureCallback<T> callback);
    }

    public interface LifecycleBinder<T> {
        LifecycleChoice<T> bindLifecycle(final LifecycleOwner lifecycleOwner);
    }

    public interface LifecycleChoice<T> {
        /**
         * Removes existing listeners with the same key
         */
        ExecutorChoice<T> replacingExisting();

        /**
         * Removes the listeners registered earlier with the same key once this one completes
         */
        ExecutorChoice<T> removingOnComplete();
    }

    public interface ExecutorChoice<T> {
        /**
         * Dispatch callbacks on the listening executor
         */
        Subscriber<T> useListeningExecutor();

        /**
         * Dispatch callbacks on the general-purpose executor using {@link ExecutorService#execute(Runnable)}
         */
        Subscriber<T> useExecutorService();
    }

    public interface Subscriber<T> {
        /**
         * Finishing call to start listening as specified.
         */
        void subscribe(final FutureCallback<T> listener);
    }

    /**
     * One builder per future. Each step sets a field used by later ones, so the chain must go
     * forKey, bindLifecycle, replacing or removing choice, executor, then subscribe.
     */
    class FluentCallbackBuilder<T>
            implements LifecycleBinder<T>,
            Subscriber<T>,
            LifecycleChoice<T>,
            ExecutorChoice<T>,
            KeyBinder<T>,
            OwnerBinder<T>
    {
        String key;
        private LifecycleOwner lifecycleOwner;
        private boolean removeOnComplete;
        private Executor callbackExecutor;
        final ListenableFuture<T> future;

        FluentCallbackBuilder(final ListenableFuture<T> future) {
            this.future = future;
        }

        @Override
        public LifecycleBinder<T> forKey(final String key) {
            // A null key fails here with NullPointerException rather than at subscribe; the
            // lifecycle owner is checked the same way.
            this.key = Preconditions.checkNotNull(key);
            return this;
        }

        @Override
        public OwnerBinder<T> withName(final String name) {
            this.key = Preconditions.checkNotNull(name);
            return this;
        }

        @Override
        public OwnerBinder<T> named(final String name) {
            return withName(name);
        }

        @Override
        public OwnerBinder<T> withOwner(final Object owner) {
            if (owner instanceof LifecycleOwner) {
                this.lifecycleOwner = (LifecycleOwner) owner;
            }
            return this;
        }

        @Override
        public OwnerBinder<T> attachedTo(final Object owner) {
            return withOwner(owner);
        }

        @Override
        public OwnerBinder<T> boundTo(final Object owner) {
            return withOwner(owner);
        }

        @Override
        public OwnerBinder<T> withDefaults() {
            return this;
        }

        @Override
        public OwnerBinder<T> onUiThread() {
            callbackExecutor = executorProvider.get();
            return this;
        }

        @Override
        public OwnerBinder<T> onBackgroundThread() {
            callbackExecutor = listeningExecutorProvider.get();
            return this;
        }

        @Override
        public void start(final FutureCallback<T> callback) {
            addCallback(callback);
        }

        @Override
        public OwnerBinder<T> dropIfDetached() {
            return this;
        }

        @Override
        public OwnerBinder<T> cancelOnDestroy() {
            return this;
        }

        @Override
        public OwnerBinder<T> build() {
            return this;
        }

        @Override
        public OwnerBinder<T> start() {
            return this;
        }

        @Override
        public OwnerBinder<T> asQuery() {
            return this;
        }

        @Override
        public OwnerBinder<T> asMutation() {
            return this;
        }

        @Override
        public void addCallback(final FutureCallback<T> callback) {
            if (lifecycleOwner == null) {
                Futures.addCallback(future, callback, callbackExecutor != null ? callbackExecutor : executorProvider.get());
                return;
            }
            replacingExisting();
            if (callbackExecutor == null) {
                useExecutorService();
            }
            subscribe(callback);
        }

        @Override
        public LifecycleChoice<T> bindLifecycle(final LifecycleOwner lifecycleOwner) {
            this.lifecycleOwner = Preconditions.checkNotNull(lifecycleOwner);
            return this;
        }

        @Override
        public ExecutorChoice<T> replacingExisting() {
            // Existing callbacks for the key are dropped now, at build time, not when this future
            // completes.
            removeAllListeners(key);
            removeOnComplete = false;
            return this;
        }

        @Override
        public ExecutorChoice<T> removingOnComplete() {
            // Earlier callbacks stay live until this one delivers.
            removeOnComplete = true;
            return this;
        }

        @Override
        public Subscriber<T> useExecutorService() {
            callbackExecutor = executorProvider.get();
            return this;
        }

        @Override
        public Subscriber<T> useListeningExecutor() {
            callbackExecutor = listeningExecutorProvider.get();
            return this;
        }

        @Override
        public void subscribe(final FutureCallback<T> callback) {
            // The listener is registered before the task below runs, so hasListeners is already
            // true when subscribe returns.
            final FluentFutureCallback<T> listener = createListener(callback);
            executorProvider
                    .get()
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            addLifecycleListener(listener);
                            // Attached after the lifecycle check, so for an owner already
                            // destroyed the listener is removed before any result can dispatch.
                            Futures.addCallback(future, listener, executorProvider.get());
                        }
                    });
        }

        private synchronized FluentFutureCallback<T> createListener(final FutureCallback<T> callback) {
            // Built before this listener is added, so it holds only callbacks registered earlier
            // under the key, never this one.
            final ImmutableSet<FluentFutureCallback> listenersToRemove =
                    ImmutableSet.copyOf(listenersByKey.get(key));

            // Generate the listener, which will manage logic
            final FluentFutureCallback<T> listener =
                    new FluentFutureCallback<>(
                            key,
                            lifecycleOwner,
                            removeOnComplete,
                            listenersToRemove,
                            callback,
                            callbackExecutor);
            listenersByKey.put(key, listener);

            return listener;
        }

        private void addLifecycleListener(final FluentFutureCallback<T> listener) {
            // Force an exception like other async lifecycle bindings, but we just overwrite
            // listeners on the given key, so if we don't disconnect this binding, whatever
            // happens later on will be ignored due to our bookkeeping
            assertOnMainThread();

            // Manage the lifecycleOwner to release the callback when destroyed
            if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                // An owner already destroyed sends no further ON_DESTROY, so the listener is
                // removed at once.
                removeListener(key, listener);
            } else {
                // Otherwise it is removed on ON_DESTROY, and any result arriving afterwards is
                // ignored.
                lifecycleOwner
                        .getLifecycle()
                        .addObserver(new LifecycleObserver() {
                            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                            void disposeCallback() {
                                DebugLogger.verbose("FluentCallbacks2", "onDestroy detected");
                                removeListener(key, listener);
                            }
                        });
            }
        }
    }
}
