package com.facebook.oxygen.appmanager.ui.dialog;

import com.facebook.bindings.ids.BindingKeys;
import com.facebook.inject.BaseModule;

/**
 * Injection module of the dialog package.
 */
public class DialogModule extends BaseModule {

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
