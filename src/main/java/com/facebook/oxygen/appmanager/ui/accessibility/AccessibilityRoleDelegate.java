/*
 * Attaches a fixed accessibility role to a view's node info: when accessibility services query the
 * view, the delegate fills in the defaults and then applies the stored role.
 */
package com.facebook.oxygen.appmanager.ui.accessibility;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/* package */ class AccessibilityRoleDelegate extends AccessibilityDelegateCompat {

  /* package */ final AccessibilityRoleUtil.AccessibilityRole role;

  /* package */ AccessibilityRoleDelegate(AccessibilityRoleUtil.AccessibilityRole role) {
    this.role = role;
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfoCompat info) {
    // Runs first so the default fill cannot overwrite the role set next.
    super.onInitializeAccessibilityNodeInfo(v, info);

    // Apply the role to the node info
    AccessibilityRoleUtil.setRole(info, role);
  }
}
