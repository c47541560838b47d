/*
 * Connects the fragment's filter box to its list: every text change is handed to the adapter's
 * Filter, so the list narrows as the user types.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filterable;

class FilterTextWatcher implements TextWatcher {
  final FilterableListFragment fragment;

  FilterTextWatcher(FilterableListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

  /**
   * The cast relies on the fragment's adapter implementing Filterable. Filter.filter runs the
   * matching off the UI thread and then publishes the results back on it.
   */
  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    ((Filterable) fragment.adapter).getFilter().filter(s);
  }

  @Override
  public void afterTextChanged(final Editable s) {}
}
