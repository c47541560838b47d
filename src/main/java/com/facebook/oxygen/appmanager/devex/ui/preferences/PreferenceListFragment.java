/*
 * Lists every key in the injected SharedPreferences as filterable key/value rows, so they can be
 * inspected, copied or removed. loadItems, createItemView and matchesFilter override the base list
 * fragment's hooks. Each bound row gets fresh listener objects that call back into
 * showRemoveDialog or showEntryDialog. Removal goes through a confirmation dialog whose listener
 * calls removePreference and then refreshFilter. The entry dialog's buttons route to
 * copyToClipboard. Dialogs, the clipboard service and toasts all use the injected Context rather
 * than the fragment's own.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FilterableListFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PreferenceListFragment
    extends FilterableListFragment<PreferenceListFragment.PreferenceEntry> {
  private final Provider<SharedPreferences> preferences =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this);
  private final Provider<Context> context =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this);

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  @Override
  protected List<PreferenceEntry> loadItems() {
    List<PreferenceEntry> items = new ArrayList<>();
    // Each stored value, whatever its type, is turned into its toString text. For example, a
    // boolean true shows as "true" and an int 5 as "5".
    for (Map.Entry<String, ?> entry : this.preferences.get().getAll().entrySet()) {
      items.add(new PreferenceEntry(entry.getKey(), entry.getValue().toString()));
    }
    return items;
  }

  @Override
  protected View createItemView(PreferenceEntry preferenceEntry, View view, ViewGroup viewGroup) {
    View itemView;
    LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
    // Reuses a recycled row when the list supplies one. Every binding below runs in both cases, so
    // a reused row gets the new entry's text and new listeners in place of the old ones.
    if (view == null) {
      itemView = inflater.inflate(ResourceIds.LayoutRes.preference_list_item, viewGroup, false);
    } else {
      itemView = view;
    }
    View entryContainer = itemView.findViewById(ResourceIds.IdRes.preference_entry_container);
    TextView keyView = (TextView) itemView.findViewById(ResourceIds.IdRes.preference_item_key);
    TextView valueView = (TextView) itemView.findViewById(ResourceIds.IdRes.preference_item_value);
    ((Button) itemView.findViewById(ResourceIds.IdRes.preference_clear_button))
        .setOnClickListener(new ClearButtonListener(this, preferenceEntry));
    keyView.setText(preferenceEntry.key);
    valueView.setText(preferenceEntry.value);
    entryContainer.setOnClickListener(new EntryClickListener(this, preferenceEntry));
    return itemView;
  }

  /**
   * CANCEL sits on the positive button and REMOVE on the negative one. The listener attached to
   * each button, not the button's position, decides what happens.
   */
  void showRemoveDialog(String key) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context.get());
    builder.setTitle("Remove this entry?")
        .setMessage(StringUtils.format("Are you sure you want to remove %s?", key))
        .setPositiveButton("CANCEL", new CancelDialogListener(this))
        .setNegativeButton("REMOVE", new RemoveConfirmListener(this, key));
    builder.create().show();
  }

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so a
   * reload right after this call no longer sees the key.
   */
  void removePreference(String key) {
    this.preferences.get().edit().remove(key).apply();
  }

  /**
   * Shows the key and value text in one message. COPY KEY is on the negative button and COPY VALUE
   * is on the positive one.
   */
  void showEntryDialog(PreferenceEntry preferenceEntry) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context.get());
    builder.setTitle("Preference entry")
        .setMessage(StringUtils.format(
            "Key: %s\n\nValue: %s", preferenceEntry.key, preferenceEntry.value))
        .setNegativeButton("COPY KEY", new CopyKeyListener(this, preferenceEntry))
        .setPositiveButton("COPY VALUE", new CopyValueListener(this, preferenceEntry));
    builder.create().show();
  }

  /**
   * "clipboard" is the clipboard system service name.
   */
  void copyToClipboard(String label, String text) {
    ((ClipboardManager) this.context.get().getSystemService("clipboard"))
        .setPrimaryClip(ClipData.newPlainText(label, text));
    Toast.makeText(this.context.get(), "Copied!", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected boolean matchesFilter(PreferenceEntry preferenceEntry, String query) {
    // Does a case-insensitive substring match on the key only; values are never searched. For
    // example, the query "Enable" matches the key "app_enable_flag".
    return preferenceEntry.key.toLowerCase().contains(query.toLowerCase());
  }

  @Override
  protected String getHint() {
    return "Filter by preference key";
  }

  /**
   * Pairs a preference key with its value text. Ordering compares keys alone, while equality and
   * hashing use both key and value. Two entries with the same key but different values therefore
   * compare as 0 but are not equal.
   */
  protected static class PreferenceEntry implements Comparable {
    String key;
    String value;

    @Override
    public int compareTo(Object other) {
      // The cast means comparing against anything other than a PreferenceEntry throws
      // ClassCastException.
      return compareKeys((PreferenceEntry) other);
    }

    public PreferenceEntry(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public int compareKeys(PreferenceEntry preferenceEntry) {
      return this.key.compareTo(preferenceEntry.key);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      // Comparing getClass rather than using instanceof stops a subclass instance from ever
      // equalling a plain entry.
      if (other == null || getClass() != other.getClass()) {
        return false;
      }
      PreferenceEntry preferenceEntry = (PreferenceEntry) other;
      if (!Objects.equals(this.key, preferenceEntry.key) || !Objects.equals(this.value, preferenceEntry.value)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the same two fields that equals compares, so equal entries always share a hash.
      return Objects.hash(this.key, this.value);
    }
  }
}
