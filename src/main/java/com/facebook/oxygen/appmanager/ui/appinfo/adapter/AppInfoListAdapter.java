/*
 * Backs a RecyclerView list of installed packages: setPackages turns each PackageInfo into a
 * PackageItem holding package name, icon and label, sorts the items by label and refreshes the
 * whole list. Each row created gets an ItemClickListener, which maps the clicked row back to an
 * index into items and passes that item's package name to every registered PackageSelectListener.
 * The items list is shared by binding, counting and the click listener, and setPackages replaces
 * it as a whole rather than editing it. Icons and labels come from the injected package manager,
 * with fallbacks when the lookups throw.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class AppInfoListAdapter extends RecyclerView.Adapter {
  /**
   * One comparator instance serves every sort; it keeps no state, so sharing it is fine.
   */
  private static final Comparator<PackageItem> SORT_COMPARATOR = new PackageItemComparator();

  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<Context> contextProvider;
  /**
   * Guarded by synchronizing on the list itself in add, remove and notify.
   */
  private final List<PackageSelectListener> listeners;

  /**
   * Package-private so ItemClickListener can read the clicked item; starts empty, so getItemCount
   * returns 0 before any data arrives.
   */
  List<PackageItem> items;

  private InjectionContext injectionContext;

  /**
   * Adapter listener that is called when item is selected in the adapter.
   */
  public interface PackageSelectListener {
    void onPackageSelected(String packageName);
  }

  /**
   * Builds the adapter inside the injector's scope; the finally block exits the scope even when
   * construction throws, which keeps enter and exit calls paired.
   */
  public static final AppInfoListAdapter createInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AppInfoListAdapter(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only returns what createItemViewHolder builds,
    // which is an ItemViewHolder.
    bindItemViewHolder((ItemViewHolder)holder, position);
  }

  public AppInfoListAdapter(InjectionContext injector) {
    this.contextProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.packageManagerProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.listeners = new LinkedList<PackageSelectListener>();
    this.items = new ArrayList<>(0);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Replaces the adapter data with the given packages, sorted by label.
   */
  public void setPackages(List<PackageInfo> packageInfos) {
    // Lists.transform returns a lazy view that would rebuild each PackageItem, reloading its icon
    // and label, on every access. Copying into an ArrayList builds each item once and gives a list
    // Collections.sort can reorder.
    items = new ArrayList<>(Lists.transform(packageInfos, new PackageItemMapper(this)));
    Collections.sort(items, SORT_COMPARATOR);
    DebugLogger.debug("AppInfoListItemAdapter", "set adapter data to: %s", packageInfos);
    // A full refresh is needed because the list was replaced rather than edited.
    notifyDataSetChanged();
  }

  public void addListener(PackageSelectListener lst) {
    synchronized (listeners) {
      listeners.add(lst);
    }
  }

  /**
   * Removing a listener that was never added leaves the list unchanged.
   */
  public void removeListener(PackageSelectListener lst) {
    synchronized (listeners) {
      if (listeners.isEmpty()) {
        return;
      }
      listeners.remove(lst);
    }
  }

  /**
   * Callbacks run while the lock is held and iterate over the live list, so a listener must not
   * add or remove listeners from inside onPackageSelected.
   */
  void notifyPackageSelected(String packageName) {
    synchronized (listeners) {
      for (PackageSelectListener listener : listeners) {
        listener.onPackageSelected(packageName);
      }
    }
  }

  /**
   * Inflates the row without attaching it, since RecyclerView attaches it, and gives the row a
   * listener that holds the parent so a click can be mapped back to an adapter position.
   */
  public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    final View view =
        LayoutInflater.from(parent.getContext())
            .inflate(ResourceIds.LayoutRes.app_info_list_item, parent, false);
    view.setOnClickListener(new ItemClickListener(this, parent));
    return new ItemViewHolder(view);
  }

  public void bindItemViewHolder(ItemViewHolder holder, int position) {
    // position comes from RecyclerView and must be below getItemCount.
    final PackageItem item = items.get(position);

    // A null view or a null item field is skipped, and that view keeps whatever it already shows.
    if (holder.iconView != null && item.icon != null) {
      holder.iconView.setImageDrawable(item.icon);
    }
    if (holder.nameView != null && item.label != null) {
      holder.nameView.setText(item.label);
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Represents an installed application.
   */
  /* package*/ class PackageItem {
    public String packageName = null;
    public Drawable icon = null;
    public String label = null;

    /**
     * Inner class so it can reach the adapter's providers. A null info or a null applicationInfo
     * leaves the matching fields null; such items sort first and bind with no icon or label.
     */
    public PackageItem(PackageInfo info) {
      if (info != null) {
        packageName = info.packageName;
        if (info.applicationInfo != null) {
          icon = loadIcon(info.applicationInfo);
          label = loadLabel(info.applicationInfo);
        }
      }
    }

    /**
     * Context.getDrawable(int) needs API 21, hence the target annotation.
     */
    @SuppressLint("CatchGeneralException")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable loadIcon(ApplicationInfo info) {
      Drawable icon = null;
      // Any exception from the package manager triggers a retry with the platform default app icon
      // through the context; if that resource is missing too, the icon is null.
      try {
        icon = info.loadIcon(packageManagerProvider.get());
      } catch (Exception ignore) {
        // Any failure falls back to the default system icon.
        try {
          icon = contextProvider.get()
              .getDrawable(android.R.drawable.sym_def_app_icon);
        } catch (Resources.NotFoundException ignoreDef) {
          // No default icon available.
        }
      }
      return icon;
    }

    @SuppressLint("CatchGeneralException")
    private String loadLabel(ApplicationInfo info) {
      // A failing label lookup falls back to the package name, which then becomes the sort key.
      try {
        return packageManagerProvider.get().getApplicationLabel(info).toString();
      } catch (Exception ignore) {
        // Fall back to the package name.
        return info.packageName;
      }
    }
  }

  /**
   * View holder for item in the adapter.
   */
  /* package*/ static class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public final TextView nameView;

    public ItemViewHolder(View v) {
      super(v);
      // Either view is null when the inflated layout lacks its id; bindItemViewHolder checks both.
      iconView = (ImageView)v.findViewById(ResourceIds.IdRes.item_app_icon);
      nameView = (TextView)v.findViewById(ResourceIds.IdRes.item_app_name);
    }
  }
}
