/*
 * Lists managed packages sorted by package name, one row per package with its icon, module count
 * and a nested list of its modules that can be expanded. setPackageStates replaces the ordered
 * list and the ManagedApp-to-PackageState map together. bindView looks up each position's state to
 * colour the row, show the count and attach the state's ModuleAdapter to the nested ListView. The
 * PackageState objects are shared with ExpandClickListener, which writes expanded so the choice
 * survives row recycling.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PackageAdapter extends BaseAdapter  {
  /**
   * Display order; each element needs a matching key in states, which bindView checks.
   */
  private final List<ManagedApp> packages = new ArrayList<>();
  private final Map<ManagedApp, PackageState> states = new ArrayMap<>();
  private final Comparator<ManagedApp> comparator =  new PackageComparator();

  @Override
  public int getCount() {
    return packages.size();
  }

  @Override
  public Object getItem(final int i) {
    // Returns the PackageState for position i, not the ManagedApp.
    return this.states.get(this.packages.get(i));
  }

  @Override
  public long getItemId(final int i) {
    return i;
  }

  @Override
  public View getView(final int i, final View view, final ViewGroup viewGroup) {
    final View v = view != null
      ? view
      : LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.item_package_modules_summary, viewGroup, false);

    bindView(new PackageViewHolder(v), i);

    return v;
  }

  public void setPackageStates(final Map<ManagedApp, PackageState> states) {
    packages.clear();
    this.states.clear();
    packages.addAll(states.keySet());
    // PackageComparator orders apps by package name, e.g. "com.a" before "com.b".
    Collections.sort(packages, comparator);
    this.states.putAll(states);
    this.notifyDataSetChanged();
  }

  private void bindView(final PackageViewHolder holder, final int i) {
    final ManagedApp app = packages.get(i);

    // These defaults describe a package that is not installed: the default background, no icon, a
    // count of 0, and an expand button that keeps its space but has no label or listener. They are
    // overwritten below only when state.installed is true.
    int containerColor = Color.parseColor("#FFAAAA");
    Drawable icon = null;
    int moduleCount = 0;
    int expandVisibility = View.INVISIBLE;
    String expandText = null;
    View.OnClickListener expandListener = null;

    final PackageState state = this.states.get(app);
    // Fails fast if packages and states ever get out of step.
    Preconditions.checkNotNull(state);

    if (state.installed) {
      containerColor = Color.parseColor("#AAFFAA");
      icon = state.icon;
      // States from withIcon carry an empty array, so an installed package without splits shows 0.
      moduleCount = state.splitNames.length;

      // With three splits, for example, the button becomes visible; at zero it stays INVISIBLE,
      // though its label and listener are still set.
      if (moduleCount > 0) {
        expandVisibility = View.VISIBLE;
      }

      expandText = state.expanded ? "-" : "+";
      // Visibility is reapplied from the state on every bind, because a recycled view keeps
      // whatever the previous row left on it.
      holder.modulesList.setVisibility(state.expanded ? View.VISIBLE : View.GONE);
      expandListener = this.createExpandListener(state, holder);
    }

    holder.container.setBackgroundColor(containerColor);
    holder.icon.setImageDrawable(icon);
    holder.packageName.setText(app.getPackageName());
    holder.moduleCount.setText("Number of modules installed: " + moduleCount);
    holder.expandButton.setText(expandText);
    holder.expandButton.setOnClickListener(expandListener);
    holder.expandButton.setVisibility(expandVisibility);

    // States built by empty() or withIcon have a null adapter, which replaces any adapter a
    // recycled row still held.
    holder.modulesList.setAdapter(state.adapter);
  }

  private View.OnClickListener createExpandListener(
      final PackageState state,
      final PackageViewHolder holder) {
    return new ExpandClickListener(this, holder, state);
  }

  static class PackageViewHolder {
    public final RelativeLayout container;
    public final ImageView icon;
    public final TextView packageName;
    public final TextView moduleCount;
    public final Button expandButton;
    public final ListView modulesList;

    public PackageViewHolder(final View view) {
      this.container = (RelativeLayout) view.findViewById(R.id.item_container);
      this.icon = (ImageView) view.findViewById(R.id.app_icon);
      this.packageName = (TextView) view.findViewById(R.id.package_name);
      this.moduleCount = (TextView) view.findViewById(R.id.module_count);
      this.expandButton = (Button) view.findViewById(R.id.expand_button);
      this.modulesList = (ListView) view.findViewById(R.id.modules_list);
    }
  }

  /**
   * Compares by package name with String.compareTo; the casts require every sorted element to be a
   * ManagedApp.
   */
  private static class PackageComparator implements Comparator {
    @Override
    public int compare(Object o, Object o1) {
      return compareByName((ManagedApp) o, (ManagedApp) o1);
    }

    public int compareByName(final ManagedApp lhs, final ManagedApp rhs) {
      return lhs.getPackageName().compareTo(rhs.getPackageName());
    }
  }
}
