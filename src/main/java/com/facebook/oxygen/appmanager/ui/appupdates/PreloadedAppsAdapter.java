/*
 * Backs the first-party list with package names kept in sorted order. For each row, it looks up
 * the app's display name and icon through PreloadedAppManager. updateItems replaces the whole
 * content and notifies the list. getView relies on every listed package having a PreloadedApp
 * entry.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreloadedAppsAdapter extends BaseAdapter {

    /**
     * Owned by the adapter. It is filled only by copying in updateItems, so later changes to the
     * caller's list do not alter the rows.
     */
    private final List<String> items;
    private final Provider<PreloadedAppManager> appInfoProvider;
    private final Provider<Context> contextProvider;
    private InjectionContext scope;

    public static final PreloadedAppsAdapter create(InjectionContext injector, Object object) {
        // The injector is current only while the adapter is being constructed.
        try {
            // The scope is entered before construction and always exited in finally, even if the
            // constructor throws.
            InjectorRegistry.enterScope(injector);
            return new PreloadedAppsAdapter(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PreloadedAppsAdapter(InjectionContext injector) {
        // Both providers below are resolved against a context derived from the given injector.
        this.scope = new InjectionContext(0, injector);
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.scope);
        this.appInfoProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this.scope);
        this.items = new ArrayList<>();
    }

    protected void updateItems(List<String> newItems) {
        this.items.clear();
        // The contents are copied into the adapter's own list instead of keeping the caller's
        // list.
        this.items.addAll(newItems);
        // Natural string order, e.g. ["z.app", "a.app"] becomes ["a.app", "z.app"]. Click handling
        // indexes this same sorted list.
        Collections.sort(this.items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a package across updates.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater fragmentLayoutInflater = LayoutInflater.from(context);
        // A recycled row is reused when one is given. Otherwise a new row is inflated.
        if (convertView == null) {
            convertView = fragmentLayoutInflater.inflate(R.layout.first_party_app_item, parent, false);
        }
        PreloadedApp app = this.appInfoProvider.get().getApp(this.items.get(position));
        // Fails with NullPointerException for a package the PreloadedAppManager does not know.
        Preconditions.checkNotNull(app);
        ((TextView) convertView.findViewById(R.id.name)).setText(this.contextProvider.get().getString(app.nameResId));
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(app.iconResId);
        return convertView;
    }
}
