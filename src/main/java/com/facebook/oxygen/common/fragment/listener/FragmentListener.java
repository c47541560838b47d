package com.facebook.oxygen.common.fragment.listener;

import androidx.fragment.app.Fragment;

/**
 * A listener that tracks the state of a {@link Fragment}.
 */
public interface FragmentListener {

  /**
   * Called only by FragmentListenerDispatcher. A throw here is logged there and the other
   * listeners still run.
   */
  void onAttach(Fragment fragment);

  void onCreate(Fragment fragment);

  void onStart(Fragment fragment);

  void onResume(Fragment fragment);

  void onPause(Fragment fragment);

  void onStop(Fragment fragment);

  void onDestroy(Fragment fragment);

  void onDetach(Fragment fragment);
}
