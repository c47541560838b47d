package com.facebook.oxygen.appmanager.ui.accessibility;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Gives a view the accessibility role of a standard widget, so screen readers announce it as
 * that widget (for example "button") whatever class draws it.
 */
public class AccessibilityRoleUtil {

  /** The roles in use, each announced as the platform widget class it names. */
  public enum AccessibilityRole {
    BUTTON("android.widget.Button");

    private final String className;

    AccessibilityRole(String className) {
      this.className = className;
    }
  }

  public static void setAccessibilityRole(View view, AccessibilityRole role) {
    ViewCompat.setAccessibilityDelegate(view, new AccessibilityRoleDelegate(role));
  }

  /* package */ static void setRole(AccessibilityNodeInfoCompat info, AccessibilityRole role) {
    info.setClassName(role.className);
  }
}
