/*
 * Feeds the rows of one package's installed split modules to a ListView, each showing a module
 * name and an Uninstall button. setModules replaces the list with a sorted copy and notifies
 * observers. getView inflates or reuses a row, wraps it in a fresh ModuleViewHolder and binds it.
 * The button's UninstallClickListener reads updateManagerProvider and packageName from this
 * adapter to request deletion of that one module.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ModuleAdapter extends BaseAdapter {
  private final List<String> modules = new ArrayList<>();
  /**
   * Resolved from the registry once, when the adapter is built; UninstallClickListener calls get()
   * on every click.
   */
  final Provider<UpdateServiceClient> updateManagerProvider =
      InjectorRegistry.getProvider(BindingKeys.UPDATE_MANAGER2);
  private InjectionContext injectionContext;
  final String packageName;

  public ModuleAdapter(final InjectionContext injector, final String packageName) {
    this.injectionContext = new InjectionContext(0, injector);
    this.packageName = packageName;
  }

  @Override
  public int getCount() {
    return modules.size();
  }

  @Override
  public Object getItem(final int i) {
    return modules.get(i);
  }

  @Override
  public long getItemId(final int i) {
    // The position is used as the id, so ids shift whenever setModules reorders the list.
    return i;
  }

  @Override
  public View getView(final int i, final View view, final ViewGroup viewGroup) {
    final View v;
    if (view == null) {
      v =
          LayoutInflater.from(viewGroup.getContext())
              .inflate(R.layout.item_module_detail, viewGroup, false);
    } else {
      v = view;
    }
    // A holder is built on every bind rather than kept with the view, so the lookups, background
    // and button label in its constructor are reapplied each time.
    bindView(new ModuleViewHolder(v), i);
    return v;
  }

  public void setModules(final String[] modules) {
    this.modules.clear();
    this.modules.addAll(Arrays.asList(modules));
    // Natural String order makes the display independent of the order the names arrive in, e.g.
    // {"b", "a"} is shown as a, b.
    Collections.sort(this.modules);
    this.notifyDataSetChanged();
  }

  private void bindView(final ModuleViewHolder holder, final int i) {
    holder.moduleName.setText(this.modules.get(i));
    // Each bind creates a listener that holds the name at this position, so a recycled row always
    // uninstalls the name it currently shows.
    holder.deleteButton.setOnClickListener(createClickListener(this.modules.get(i)));
  }

  private View.OnClickListener createClickListener(final String moduleName) {
    return new UninstallClickListener(this, moduleName);
  }

  static class ModuleViewHolder {
    public final TextView moduleName;
    public final Button deleteButton;

    public ModuleViewHolder(final View view) {
      this.moduleName = (TextView) view.findViewById(R.id.module_name);
      this.deleteButton = (Button) view.findViewById(R.id.delete_button);

      view.findViewById(R.id.module_item_container).setBackgroundColor(Color.parseColor("#CCFFCC"));
      this.deleteButton.setText("Uninstall");
    }
  }
}
