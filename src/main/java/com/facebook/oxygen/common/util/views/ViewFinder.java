package com.facebook.oxygen.common.util.views;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.base.s;
import com.facebook.preloads.platform.common.util.strings.StringUtils;

public class ViewFinder {
    public static <T extends View> Optional<T> findOptionalView(Activity activity, int i) {
        s.a(activity);
        return Optional.c(activity.findViewById(i));
    }

    /**
     * Searches the view and its descendants. A missing ID throws rather than returning null.
     */
    public static <T extends View> T findView(View view, int i) {
        s.a(view);
        return requireView(view.findViewById(i), view.getResources(), i);
    }

    /**
     * The cast is unchecked, so a wrong T fails at the caller. The error message names the
     * resource entry, so i must be a real resource ID.
     */
    private static <T extends View> T requireView(View view, Resources resources, int i) {
        s.a(resources);
        if (view != null) {
            return (T) view;
        }
        throw new IllegalStateException(StringUtils.format("Required view with ID %s not found. Either your layout is missing the ID you requested, or you want to use getOptionalView. Only use getOptionalView if you're sure that you need logic that depends on whether a particular child view exists.", new Object[]{resources.getResourceEntryName(i)}));
    }
}
