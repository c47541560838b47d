package com.facebook.oxygen.appmanager.ui.dialog;

import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.activity.AuditedFragment;

/**
 * Activity hosting the failure dialog fragment.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class FailureDialogActivity extends AuditedFragment {

  /**
   * Shows a new failure dialog fragment, tagged "FailureDialogFragment", unless one is already present.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getSupportFragmentManager().findFragmentByTag("FailureDialogFragment") == null) {
      InstallNotAvailableDialogFragment.newInstance()
          .show(getSupportFragmentManager(), "FailureDialogFragment");
    }
  }
}
