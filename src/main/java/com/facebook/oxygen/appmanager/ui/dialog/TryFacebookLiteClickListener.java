package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;

/*package private*/ class TryFacebookLiteClickListener implements View.OnClickListener {
  /*package private*/ final TryFacebookLiteDialogFragment mFragment;
  /*package private*/ final Activity mActivity;

  /**
   * Constructor that just stores the given parameters locally.
   */
  TryFacebookLiteClickListener(TryFacebookLiteDialogFragment dialogFragment, Activity activity) {
    // The fragment is kept so the referrer is read through mFragment.getArguments() on each click rather than
    // copied here.
    mFragment = dialogFragment;
    mActivity = activity;
  }

  /**
   * Simply cast the provided Activity to its InputListener type and let it
   * know of the referrer provided to the fragment.
   */
  @Override
  public void onClick(View view) {
    ((InputListener)mActivity).onTextChanged(
        mFragment.getArguments().getString("referrer"));
  }
}
