/*
 * Writes a diagnostics dump of two attribution queries made through the content resolver, one for
 * the default attribution URI and one for the device ID URI. Each section is printed under a
 * heading and indented by two. It shows the first row's "attribution_json" value, or a fallback
 * message when the cursor is null, empty or lacks that column.
 */
package com.facebook.oxygen.appmanager.configuration.attribution;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.preloads.sdk.firstparty.attribution.AttributionContract;

import java.io.PrintStream;

public class AttributionDumper implements Dumpable {
    private final Provider<ContentResolver> contentResolver;
    private InjectionContext injectionContext;

    /**
     * Enters the injector scope around construction and exits it in the finally block, so the
     * scope is left even when the constructor throws.
     */
    public static final AttributionDumper create(InjectionContext context, Object unused) {
        try {
            InjectorRegistry.enterScope(context);
            return new AttributionDumper(context);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public AttributionDumper(InjectionContext injector) {
        contentResolver = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    @Override
    public String getLabel() {
        return "attribution";
    }

    @Override
    public void dump(IndentingPrintStream out) {
        out.println("Default attribution string:");
        // Each increaseIndent is paired with an equal decreaseIndent, so the second heading prints
        // at the original indent.
        out.increaseIndent(2);
        dumpAttribution(out, AttributionContract.CONTENT_URI);
        out.decreaseIndent(2);

        out.println();
        out.println("Device ID:");
        out.increaseIndent(2);
        dumpAttribution(out, AttributionContract.DEVICE_ID_URI);
        out.decreaseIndent(2);
    }

    /**
     * Queries with no projection, selection or sort order and reads only the first row. The
     * finally block closes the cursor on every path, including the early return and any exception
     * thrown while reading.
     */
    private void dumpAttribution(PrintStream out, Uri uri) {
        Cursor cursor = contentResolver.get().query(uri, null, null, null, null);
        try {
            if (cursor == null) {
                out.println("Cursor is null.");
                return;
            }

            if (cursor.moveToFirst()) {
                // A negative index means the column is absent, which is reported rather than
                // passed to getString.
                int columnIndex = cursor.getColumnIndex("attribution_json");
                if (columnIndex >= 0) {
                    String info = cursor.getString(columnIndex);
                    out.println(info);
                } else {
                    out.println("No attribution column.");
                }
            } else {
                out.println("No entries.");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
