/*
 * Fans each fragment lifecycle event out to the listener set held by its ListenerRegistry base.
 * Each of the eight dispatch methods walks getListeners(), calls the matching FragmentListener
 * method with the fragment, and reports any Throwable to the ErrorLogger as a soft error under one
 * fixed tag. Instances come from create(), which enters the given injection scope, fetches the
 * listener-set provider from FragmentListenerModule, builds the dispatcher, and then exits the
 * scope.
 */
package com.facebook.oxygen.common.fragment;

import androidx.fragment.app.Fragment;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.fragment.listener.FragmentListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Dispatches fragment lifecycle events to all registered {@link FragmentListener}s. {@link
 * DispatchingFragment} and {@link InjectableFragment} call it from each of their lifecycle hooks.
 *
 * <p>An error thrown by one listener is reported and does not stop the remaining listeners.
 */
public class FragmentListenerDispatcher extends ListenerRegistry<FragmentListener> {
  private InjectionContext scope;
  /**
   * This provider is fetched once in the constructor. The logger itself is obtained through get()
   * only when a listener fails.
   */
  private final Provider<ErrorLogger> errorReporter;

  /**
   * The listener provider goes to ListenerRegistry, which backs getListeners() in every dispatch
   * loop below.
   */
  public FragmentListenerDispatcher(
      final InjectionContext injectionContext,
      final Provider<Set<FragmentListener>> listenerProvider) {
    super(listenerProvider);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, scope);
    this.scope = new InjectionContext(0, injectionContext);
  }

  public void dispatchAttach(Fragment fragment) {
    // Catching Throwable also covers Errors, so no listener failure reaches the fragment's
    // lifecycle method. The exception is a throw from the logging call inside the catch block,
    // which leaves the loop.
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onAttach(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchCreate(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onCreate(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchStart(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onStart(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchResume(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onResume(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchPause(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onPause(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchStop(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onStop(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchDestroy(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onDestroy(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  public void dispatchDetach(Fragment fragment) {
    for (FragmentListener listener : this.getListeners()) {
      try {
        listener.onDetach(fragment);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("OxpFragmentListenerDispatcher", t);
      }
    }
  }

  /**
   * The scope is entered before the listener provider is looked up and before the constructor
   * runs, so both resolve bindings within injectionContext. The finally block exits the scope even
   * when either step throws, which keeps enter and exit paired.
   */
  public static final FragmentListenerDispatcher create(
      final InjectionContext injectionContext, Object o) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      // provideListeners returns a raw Provider, which is accepted here through an unchecked
      // conversion to Provider<Set<FragmentListener>>.
      return new FragmentListenerDispatcher(
          injectionContext, FragmentListenerModule.provideListeners(injectionContext));
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
