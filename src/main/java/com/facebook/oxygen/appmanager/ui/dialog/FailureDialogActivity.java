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
   * Shows a new failure dialog fragment, tagged "FailureDialogFragment", every time onCreate runs.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    InstallNotAvailableDialogFragment.newInstance()
        .show(getSupportFragmentManager(), "FailureDialogFragment");
  }
}
