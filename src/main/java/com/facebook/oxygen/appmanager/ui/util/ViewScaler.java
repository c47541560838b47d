/*
 * Scales views to the screen relative to a 360 by 615 dp reference, using display metrics from
 * DisplayUtils. Images are scaled through their scale properties, text sizes are multiplied by a
 * screen factor divided by the font scale, and setImageSizeDp converts dp sizes to pixels.
 */
package com.facebook.oxygen.appmanager.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.common.system.DisplayUtils;

public class ViewScaler {
    public static void scaleImageView(Context context, ImageView view) {
        // Only the view's drawing scale changes. Its layout size stays the same, so neighbouring
        // views do not move.
        float scale = getAverageScale(context);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    // Text sizes are set in pixels (unit 0).
    public static void scaleTextByHeight(Context context, TextView view) {
        // The factor multiplies the current pixel size, so calling this twice on the same view
        // compounds the scaling.
        view.setTextSize(0, applyFontScale(getHeightScale(context), context) * view.getTextSize());
    }

    public static void scaleTextByAverage(Context context, TextView view) {
        view.setTextSize(0, applyFontScale(getAverageScale(context), context) * view.getTextSize());
    }

    public static void scaleGlyphButton(Context context, GlyphButton button) {
        button.setTextSizeForUnit(0, applyFontScale(getAverageScale(context), context) * button.getTextSize());
    }

    public static void scaleCheckBox(Context context, CheckBox box) {
        box.setTextSize(0, applyFontScale(getAverageScale(context), context) * box.getTextSize());
    }

    private static float getAverageScale(Context context) {
        // Example: a 720 by 1280 px screen at density 2 is 360 by 640 dp. That gives a height
        // scale of about 1.041, a width scale of 1.0 and an average of about 1.020.
        return (getHeightScale(context) + getWidthScale(context)) / 2.0F;
    }

    // Screen height in dp relative to a 615dp reference height.
    private static float getHeightScale(Context context) {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics2(context);
        return metrics.heightPixels / metrics.density / 615.0F;
    }

    // Screen width in dp relative to a 360dp reference width.
    private static float getWidthScale(Context context) {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics2(context);
        return metrics.widthPixels / metrics.density / 360.0F;
    }

    // Cancels out the user's system font scale.
    private static float applyFontScale(float scale, Context context) {
        // Example: a scale of 1.041 with a font scale of 1.3 gives about 0.80, so text ends up
        // about 1.041 times its size when the system font scale is 1.
        return scale / context.getResources().getConfiguration().fontScale;
    }

    public static void setImageSizeDp(Context context, ImageView view, int heightDp, int widthDp) {
        // Unit 1 converts dp to pixels by density, and the cast truncates. For example, 48 dp at
        // density 2.625 gives 126 px.
        int height = (int) TypedValue.applyDimension(1, heightDp, DisplayUtils.getDisplayMetrics2(context));
        int width = (int) TypedValue.applyDimension(1, widthDp, DisplayUtils.getDisplayMetrics2(context));
        view.getLayoutParams().height = height;
        view.getLayoutParams().width = width;
        // Needed so the new layout size takes effect on the next layout pass.
        view.requestLayout();
    }
}
