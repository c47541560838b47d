package com.facebook.oxygen.appmanager.ui.dialog;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;

/**
 * Injection module of the dialog package.
 */
public class DialogModule extends InjectionModule {

  /**
   * Binding ids of this module.
   */
  public static final class DialogIds {

    /**
     * Repeats BindingKeys.DIALOG_ID, so code in this package can refer to it as
     * DialogIds.dialogId.
     */
    public static final int dialogId = BindingKeys.DIALOG_ID;
  }
}
