package com.facebook.oxygen.appmanager.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView which auto adjusts its text size based on the view's bounds.
 */
public class OxpAutoFitTextView extends TextView {

    // Layout bounds for the text view
    private Rect textBounds;
    // Paint used for drawing the text
    private TextPaint textPaint;

    // Minimum text size(in pixels)
    private int minTextSize;
    // Maximum text size(in pixels)
    private int maxTextSize;

    /**
     * All three constructors call init() after super(), so the TextView constructor has already
     * applied any XML text size and text before the fields below exist.
     */
    public OxpAutoFitTextView(Context context) {
        super(context);
        init();
    }

    public OxpAutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OxpAutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textBounds = new Rect();
        textPaint = new TextPaint();

        // Set default min and max text size
        minTextSize = spToPx(getContext(), 8);
        // The size in effect after construction becomes the ceiling, so an XML textSize is the
        // largest size the fit will try.
        maxTextSize = (int) getTextSize();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        adjustTextSize();
    }

    @Override
    public void setTextSize(float size) {
        // Only the ceiling is stored; the size actually shown comes from the fitting search in
        // adjustTextSize().
        maxTextSize =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, size, getContext().getResources().getDisplayMetrics());
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        maxTextSize =
                (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());

        adjustTextSize();
    }

    /**
     * Sets the minimum text size for the text view in sp
     *
     * @param size Minimum text size in sp
     */
    public void setMinTextSizeSp(float size) {
        // This does not re-run fitting; the new floor takes effect on the next text, size or
        // bounds change.
        minTextSize = spToPx(getContext(), size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw || h != oldh) {
            adjustTextSize();
        }
    }

    @Override
    protected void onTextChanged(
            final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        adjustTextSize();
    }

    private void adjustTextSize() {
        // setText and setTextSize can be reached from the TextView constructor before init()
        // assigns textBounds; returning here avoids using a null Rect.
        if (textBounds == null) {
            return;
        }

        // Set the text bounds to the bounds of this view
        textBounds.right = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        textBounds.bottom = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();

        // Before the first measure pass the measured size is 0, so fitting is left to
        // onSizeChanged.
        if (textBounds.right == 0 || textBounds.bottom == 0) {
            // Exit early if the bounds are 0
            return;
        }

        // Linear search down in 1px steps, e.g. max 48 and min 21 tries at most 28 layouts. If min
        // exceeds max, the loop is skipped and min is applied.
        int currentTextSize = maxTextSize;

        while (currentTextSize >= minTextSize) {
            if (fitsText(currentTextSize)) {
                // super is called so the overrides do not overwrite maxTextSize with the fitted
                // size, which would shrink the ceiling for good.
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                return;
            }

            currentTextSize -= 1;
        }

        // Cannot fit the text within the bounds, set it to the min text size and let the text clip
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
    }

    /**
     * Check if the required text size fits the required bounds
     *
     * @param textSize The test text size to fit
     * @return Returns true if the text can be fit in the current bounds
     */
    private boolean fitsText(int textSize) {
        String text = getText().toString();
        textPaint.set(getPaint());
        textPaint.setTextSize(textSize);

        // textBounds.left and top stay 0, so width() equals right and bottom is the usable height.
        StaticLayout layout =
                new StaticLayout(
                        text,
                        textPaint,
                        textBounds.width(),
                        Layout.Alignment.ALIGN_CENTER,
                        getLineSpacingMultiplier(),
                        getLineSpacingExtra(),
                        true);

        // Check the height and line count of a layout when the certain text size is applied,(note
        // that getHeight actually in pixels)
        return (layout.getLineCount() <= getMaxLines() && layout.getHeight() <= textBounds.bottom);
    }

    public static int spToPx(Context ctx, float sp) {
        // Adding 0.5 rounds to the nearest pixel for non-negative values, e.g. 8sp at
        // scaledDensity 2.625 gives 21.0 + 0.5, truncated to 21.
        return (int) (sp * ctx.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
