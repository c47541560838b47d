/*
 * Resolves the default Display and the window and screen sizes for a Context, picking deprecated
 * WindowManager calls before Android R and WindowMetrics-based calls after it. getDisplay tries
 * one primary source, then DisplayManager's default display, then (on R and above) the legacy
 * WindowManager path. getWindowSize subtracts navigation-bar and cutout insets from the current
 * window bounds. getScreenSize uses the maximum window bounds above R and, up to R, the real size
 * of the Display that getDisplay finds. Density values are read from the Context's resources, not
 * from a Display.
 */
package com.facebook.oxygen.common.system;

import static android.os.Build.VERSION.SDK_INT;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/** Utilities giving access to Display data and dimensions. */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@Nullsafe(value = Nullsafe.Mode.LOCAL)
public class DisplayUtils {

    /**
     * Retrieves the Display object via the best matching public api available for the current Android
     * version.
     */
    @SuppressLint({"DeprecatedMethod", "CatchGeneralException"})
    public static Display getDisplay(Context context) {
        // Starts as null so each fallback below runs only when the earlier source produced
        // nothing.
        Display display = null;

        if (SDK_INT < Build.VERSION_CODES.R) {
            // Deprecated (expected at this version for backward compatibility)
            display = getLegacyDisplay(context);
        } else {
            // On R and above, Context.getDisplay throws UnsupportedOperationException for a
            // context that has no display associated with it; swallowing it leaves display null
            // and sends control to the DisplayManager fallback.
            try {
                display = context.getDisplay();
            } catch (UnsupportedOperationException ignored) {
                // Context has no associated Display, we'll fallback to the DisplayManager API
            }
        }

        if (display == null) {
            // Fallback to DisplayManager if the initial API call fails
            display = getDisplayManagerDisplay(context);
            // Try the deprecated fallback only when not on the first API call (already tried)
            if (display == null && SDK_INT >= Build.VERSION_CODES.R) {
                // Below R this legacy path was already the first attempt, so it is repeated only
                // on R and above; catching Throwable keeps any failure of the deprecated call
                // inside this method, which then returns null.
                try {
                    display = getLegacyDisplay(context);
                } catch (Throwable ignored) {
                }
            }
        }

        // Null when every source failed; getRealDisplaySize checks for this.
        return display;
    }

    /**
     * Reads metrics from the Context's resources, so no Display lookup is needed.
     */
    public static DisplayMetrics getDisplayMetrics2(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getConfiguration().densityDpi;
    }

    /**
     * For example, a density of 2.75 turns 100 dp into 275 px.
     */
    public static float getDensity(Context context) {
        return getDisplayMetrics2(context).density;
    }

    /** Current window size (excluding Navigation Bars and Display Cutout), or null on error */
    @SuppressLint("DeprecatedMethod")
    public static Size getWindowSize(Context context) {
        WindowManager windowManager = getWindowManager(context);
        if (windowManager == null) {
            return null;
        }

        // WindowMetrics only exists from R on; before that, Display.getSize already reports the
        // app area without the system decorations.
        if (SDK_INT < Build.VERSION_CODES.R) {
            // Deprecated (expected at this version for backward compatibility)
            return getDisplaySize(windowManager);
        }

        final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
        // getInsetsIgnoringVisibility counts the bars even while they are hidden, so the size
        // stays stable. Example: bounds of 1080x2400, a 126 px bottom navigation bar and an 80 px
        // top cutout give 1080 x (2400 - 206) = 1080x2194.
        final Insets insets = metrics.getWindowInsets()
                .getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        final int insetsWidth = insets.right + insets.left;
        final int insetsHeight = insets.top + insets.bottom;
        final Rect bounds = metrics.getBounds();

        return new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
    }

    /** Full screen size, or null on error */
    @SuppressLint("DeprecatedMethod")
    public static Size getScreenSize(Context context) {
        // The test is <= R, so R itself still takes the legacy path here, while getWindowSize
        // switches to the new API at R.
        if (SDK_INT <= Build.VERSION_CODES.R) {
            // Deprecated (expected at this version for backward compatibility)
            return getRealDisplaySize(context);
        }

        WindowManager windowManager = getWindowManager(context);
        if (windowManager == null) {
            return null;
        }

        final Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();

        return new Size(bounds.width(), bounds.height());
    }

    @Deprecated
    @SuppressLint("DeprecatedMethod")
    private static Display getLegacyDisplay(Context context) {
        return getDefaultDisplay(getWindowManager(context));
    }

    @Deprecated
    @SuppressLint("DeprecatedMethod")
    @Nullable
    private static Display getDefaultDisplay(@Nullable WindowManager windowManager) {
        // A null WindowManager yields a null Display instead of a NullPointerException.
        return windowManager != null ? windowManager.getDefaultDisplay() : null;
    }

    @Nullable
    private static Display getDisplayManagerDisplay(Context context) {
        final DisplayManager displayManager = getDisplayManager(context);
        // Always asks for DEFAULT_DISPLAY, so a secondary display is never returned.
        return displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
    }

    @Deprecated
    @SuppressLint("DeprecatedMethod")
    private static Size getDisplaySize(@Nullable WindowManager windowManager) {
        final Display display = getDefaultDisplay(windowManager);
        if (display == null) {
            return null;
        }

        final Point outSize = new Point();
        display.getSize(outSize);

        return new Size(outSize.x, outSize.y);
    }

    @Deprecated
    @SuppressLint("DeprecatedMethod")
    private static Size getRealDisplaySize(Context context) {
        // Goes through getDisplay with all its fallbacks; if none yields a Display, the size is
        // null.
        final Display display = getDisplay(context);
        if (display == null) {
            return null;
        }

        final Point outSize = new Point();
        // getRealSize includes the system decoration areas that getSize leaves out.
        display.getRealSize(outSize);

        return new Size(outSize.x, outSize.y);
    }

    private static WindowManager getWindowManager(Context context) {
        // getSystemService may return null; getWindowSize and getDefaultDisplay both handle that.
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static DisplayManager getDisplayManager(Context context) {
        return (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }
}
