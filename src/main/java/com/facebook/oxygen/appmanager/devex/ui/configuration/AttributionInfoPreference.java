/*
 * Shows the first row's attribution_json value from the attribution content provider in a dialog
 * when tapped, or a failure dialog when the query yields nothing usable. The content resolver is
 * taken from the injected provider at click time, not at construction.
 */
package com.facebook.oxygen.appmanager.devex.ui.configuration;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.DialogPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.preloads.sdk.firstparty.attribution.AttributionContract;

public class AttributionInfoPreference extends DialogPreference {
    private Provider<ContentResolver> contentResolver;

    public AttributionInfoPreference(Context context) {
        super(context, null);
        init(context);
    }

    private void init(Context context) {
        this.contentResolver = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, context);
        setTitle("Attribution Info");
        setSummary("Click to see attribution data.");
    }

    /**
     * This override does the query first, then shows exactly one of four dialogs: null cursor,
     * empty cursor, missing column, or the data itself.
     */
    @Override
    protected void onClick() {
        Cursor query = this.contentResolver.get().query(AttributionContract.CONTENT_URI, null, null, null, null);
        if (query == null) {
            setDialogTitle("Failed.");
            setDialogMessage("Null cursor.");
            showDialog(new Bundle());
            return;
        }
        // The finally block closes the cursor on every path past the null check, including each
        // early return.
        try {
            if (!query.moveToFirst()) {
                setDialogTitle("Failed.");
                setDialogMessage("Empty cursor.");
                showDialog(new Bundle());
                return;
            }
            // getColumnIndex returns -1 when the column is absent, hence the negative check. Only
            // the first row is ever read.
            int columnIndex = query.getColumnIndex("attribution_json");
            if (columnIndex < 0) {
                setDialogTitle("Failed.");
                setDialogMessage("No attribution data.");
                showDialog(new Bundle());
                return;
            }
            setDialogTitle("Attribution Data");
            setDialogMessage(query.getString(columnIndex));
            showDialog(new Bundle());
        } finally {
            query.close();
        }
    }
}
