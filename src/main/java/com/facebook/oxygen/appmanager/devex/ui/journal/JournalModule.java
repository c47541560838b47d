/*
 * Gives the journal screen's binding keys readable constant names, and each field re-exports a key
 * from BindingIds.BindingKeys. The module declares no bindings of its own.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class JournalModule extends InjectionModule {

  public static final class JournalIds {
    public static final int listFragmentId = BindingIds.BindingKeys.JOURNAL_LIST_FRAGMENT_ID;
    public static final int databaseProviderId = BindingIds.BindingKeys.JOURNAL_DATABASE_ID;
    public static final int clearButtonId = BindingIds.BindingKeys.JOURNAL_CLEAR_BUTTON_ID;
    public static final int filterInputId = BindingIds.BindingKeys.JOURNAL_FILTER_INPUT_ID;
  }
}
