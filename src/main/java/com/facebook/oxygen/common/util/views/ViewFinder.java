/*
 * Looks up views by ID, either wrapping a missing view in an absent Optional or failing with a
 * message that names the missing resource ID.
 */
package com.facebook.oxygen.common.util.views;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.facebook.preloads.platform.common.util.text.StringUtils;

public class ViewFinder {
    /**
     * A null activity throws NullPointerException before the lookup; an ID with no matching view
     * yields Optional.absent().
     */
    public static <T extends View> Optional<T> findOptionalView(Activity activity, int i) {
        Preconditions.checkNotNull(activity);
        return Optional.fromNullable(activity.findViewById(i));
    }

    public static <T extends View> T findView(View view, int i) {
        Preconditions.checkNotNull(view);
        return requireView(view.findViewById(i), view.getResources(), i);
    }

    /**
     * Returns the view as T; when it is null, throws IllegalStateException whose message shows the
     * ID's resource entry name rather than its number.
     */
    private static <T extends View> T requireView(View view, Resources resources, int i) {
        Preconditions.checkNotNull(resources);
        if (view != null) {
            return (T) view;
        }
        throw new IllegalStateException(StringUtils.format("Required view with ID %s not found. Either your layout is missing the ID you requested, or you want to use getOptionalView. Only use getOptionalView if you're sure that you need logic that depends on whether a particular child view exists.", new Object[]{resources.getResourceEntryName(i)}));
    }
}
