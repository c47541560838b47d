package com.facebook.oxygen.common.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ap;
import androidx.fragment.app.bo;
import androidx.fragment.app.p;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.lifecycle.ShutdownNotifier;

/**
 * Fragment that forwards each of its lifecycle hooks to the {@link FragmentListenerDispatcher},
 * which fans the event out to all registered listeners.
 */
public class DispatchingFragment extends p implements InjectableComponent {
  /**
   * P() triggers this before listeners get dispatchDestroy, so anything waiting on it is notified
   * first.
   */
  private final ShutdownNotifier lifecycleTracker = new ShutdownNotifier();

  /**
   * Resolved through the injector with this fragment as the component. Every hook fetches it again
   * through get().
   */
  private final Provider<FragmentListenerDispatcher> dispatcher =
      InjectorRegistry.lazyProvider(BindingIds.BindingKeys.dispatcherKey, this);

  /**
   * Every hook calls super before dispatching, so listeners see each event after the base class
   * has handled it.
   */
  @Override
  public void b(Bundle savedInstanceState) {
    super.b(savedInstanceState);
    dispatcher.get().dispatchCreate(this);
  }

  /**
   * Declared final so a subclass cannot override this hook and skip the attach dispatch.
   */
  @Override
  public final void a(Context context) {
    super.a(context);
    dispatcher.get().dispatchAttach(this);
  }

  @Override
  public void l() {
    super.l();
    dispatcher.get().dispatchStart(this);
  }

  @Override
  public void N() {
    super.N();
    dispatcher.get().dispatchResume(this);
  }

  @Override
  public void O() {
    super.O();
    dispatcher.get().dispatchPause(this);
  }

  @Override
  public void m() {
    super.m();
    dispatcher.get().dispatchStop(this);
  }

  @Override
  public void P() {
    super.P();
    lifecycleTracker.triggerShutdown();
    dispatcher.get().dispatchDestroy(this);
  }

  @Override
  public void i() {
    super.i();
    dispatcher.get().dispatchDetach(this);
  }
  // common utils

  @Override
  public void a(ap fragmentManager, String tag) {
    Fragment prev = fragmentManager.b(tag);
    // If a DispatchingFragment already holds this tag and its I() is true, the method returns
    // without adding this one. Otherwise d() is called on it before this fragment is added.
    if (prev instanceof DispatchingFragment) {
      DispatchingFragment dispatchingFragment = (DispatchingFragment) prev;
      if (dispatchingFragment.I()) {
        return;
      }
      dispatchingFragment.d();
    }

    bo transaction = fragmentManager.a();
    transaction.a(this, tag);
    // The commit variant depends on the fragment manager's current state.
    if (fragmentManager.h()) {
      transaction.c();
    } else {
      transaction.b();
    }
  }
}
