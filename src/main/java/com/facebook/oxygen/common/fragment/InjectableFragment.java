/*
 * A plain, non-dialog fragment that reports each lifecycle step from attach to detach to the
 * injected FragmentListenerDispatcher, in the same way DispatchingFragment does. Each hook calls
 * the superclass first and then the matching dispatch method. On destroy, the ShutdownNotifier is
 * triggered before listeners receive the event. Subclasses also get a findView helper that
 * delegates to ViewFinder.
 */
package com.facebook.oxygen.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.lifecycle.ShutdownNotifier;
import com.facebook.oxygen.common.util.views.ViewFinder;

/**
 * Fragment that forwards each of its lifecycle hooks to the {@link FragmentListenerDispatcher},
 * which fans the event out to all registered listeners.
 */
public class InjectableFragment extends Fragment implements InjectableComponent {
  private final ShutdownNotifier lifecycleTracker = new ShutdownNotifier();

  private final Provider<FragmentListenerDispatcher> dispatcher =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.dispatcherKey, this);

  /**
   * T is inferred from the caller's assignment target.
   */
  protected <T extends View> T findView(final View parent, final int childId) {
    return ViewFinder.findView(parent, childId);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dispatcher.get().dispatchCreate(this);
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    dispatcher.get().dispatchAttach(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    dispatcher.get().dispatchStart(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    dispatcher.get().dispatchResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    dispatcher.get().dispatchPause(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    dispatcher.get().dispatchStop(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The shutdown notifier fires before the destroy event reaches listeners.
    lifecycleTracker.triggerShutdown();
    dispatcher.get().dispatchDestroy(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    dispatcher.get().dispatchDetach(this);
  }
}
