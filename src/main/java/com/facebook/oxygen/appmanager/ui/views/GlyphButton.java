/*
 * A LinearLayout that inflates a single TextView and forwards text, size, color, drawable and font
 * settings to it. Constructors that receive an AttributeSet read the GlyphButton styleable
 * attributes and apply them through the same setters callers use, so values from XML and from code
 * go through one path.
 */
package com.facebook.oxygen.appmanager.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.oxygen.appmanager.ui.accessibility.AccessibilityRoleUtil;
import com.facebook.R;

/**
 * A button made of a single text view with optional compound drawables.
 */
public class GlyphButton extends LinearLayout {
  /**
   * Set by initView in every constructor before any attribute is applied; every setter delegates
   * to it.
   */
  private TextView textView;

  public GlyphButton(Context context) {
    super(context);
    initView();
  }

  public GlyphButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
    applyAttributes(context, attrs);
  }

  public GlyphButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
    applyAttributes(context, attrs, defStyleAttr);
  }

  /**
   * The four-argument LinearLayout constructor exists only from API 21.
   */
  @TargetApi(21)
  public GlyphButton(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initView();
    applyAttributes(context, attrs, defStyleAttr, defStyleRes);
  }

  private void initView() {
    // Inflating with this view as the root attaches the layout to it and returns this view, so the
    // lookup searches its new children.
    View root =
        LayoutInflater.from(getContext()).inflate(R.layout.glyph_button, this);
    this.textView = (TextView) root.findViewById(R.id.glyph_button_text);
    // Gives the inner text view the button role for accessibility.
    AccessibilityRoleUtil.setAccessibilityRole(
        this.textView, AccessibilityRoleUtil.AccessibilityRole.BUTTON);
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    applyAttributes(context, attrs, 0, 0);
  }

  private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    applyAttributes(context, attrs, defStyleAttr, 0);
  }

  private void applyAttributes(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    // Resolves values from the XML set, the default style attribute and the default style
    // resource; the array is recycled in finally even if applying them throws.
    TypedArray typedArray =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.GlyphButton,
            defStyleAttr, defStyleRes);
    try {
      applyTypedArray(typedArray);
    } finally {
      typedArray.recycle();
    }
  }

  private void applyTypedArray(TypedArray typedArray) {
    if (typedArray == null) {
      return;
    }

    // Iterates only over indices present in the resolved set, so absent attributes keep the text
    // view's current values. -1 serves as the not-set value for the int, resource and dimension
    // reads.
    for (int i = 0; i < typedArray.getIndexCount(); i++) {
      int style = typedArray.getIndex(i);
      if (style == R.styleable.GlyphButton_android_maxLines) {
        int maxlines = typedArray.getInt(style, -1);
        if (maxlines != -1) {
          setMaxLines(maxlines);
        }
      } else if (style == R.styleable.GlyphButton_android_text) {
        String text = typedArray.getString(style);
        if (text != null) {
          setText(text);
        }
      } else if (style == R.styleable.GlyphButton_textAppearance) {
        int textAppearance = typedArray.getResourceId(style, -1);
        if (textAppearance != -1) {
          setTextAppearance(textAppearance);
        }
      } else if (style == R.styleable.GlyphButton_android_textSize) {
        // getDimensionPixelSize has already converted the value to pixels, so it is set with
        // COMPLEX_UNIT_PX to avoid scaling it twice. For example, 14sp at density 2 and font scale
        // 1 gives 28, applied as 28px.
        int textSize = typedArray.getDimensionPixelSize(style, -1);
        if (textSize != -1) {
          setTextSizeForUnit(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
      } else if (style == R.styleable.GlyphButton_android_drawablePadding) {
        int padding = typedArray.getDimensionPixelSize(style, -1);
        if (padding != -1) {
          setDrawablePadding(padding);
        }
      } else if (style == R.styleable.GlyphButton_android_textAllCaps) {
        // Applied whenever the attribute is present, since false is a valid value.
        boolean allCaps = typedArray.getBoolean(style, false);
        setAllCaps(allCaps);
      } else if (style == R.styleable.GlyphButton_android_textColor) {
        ColorStateList state = typedArray.getColorStateList(style);
        if (state != null) {
          setTextColor(state);
        }
      }
    }

    // Drawables are applied to the text view as compound drawables.
    Drawable start = typedArray.getDrawable(R.styleable.GlyphButton_android_drawableLeft);
    // Read outside the loop, so each side is set on every pass. getDrawable returns null for a
    // missing attribute, which leaves that side without a drawable. drawableLeft and drawableRight
    // are held in start and end.
    Drawable end = typedArray.getDrawable(R.styleable.GlyphButton_android_drawableRight);
    Drawable top = typedArray.getDrawable(R.styleable.GlyphButton_android_drawableTop);
    Drawable bottom = typedArray.getDrawable(R.styleable.GlyphButton_android_drawableBottom);
    setCompoundDrawables(start, top, end, bottom);

    // Apply font styling via the custom font method.
    String familyname = typedArray.getString(R.styleable.GlyphButton_android_fontFamily);
    // Passed on as -1 when absent; setFontFamily then falls through to the default branch.
    int fontFamily = typedArray.getInt(R.styleable.GlyphButton_android_typeface, -1);
    int fontStyle = typedArray.getInt(R.styleable.GlyphButton_android_textStyle, -1);
    setFontFamily(familyname, fontFamily, fontStyle);
  }

  /**
   * Returns pixels, as TextView reports them.
   */
  public float getTextSize() {
    return textView.getTextSize();
  }

  /**
   * A family name takes priority when Typeface.create returns non-null. Otherwise 1, 2 and 3
   * select sans-serif, serif and monospace, and any other value leaves tf null, so TextView picks
   * its default face for fontStyle.
   */
  private void setFontFamily(String familyname, int fontFamily, int fontStyle) {
    Typeface tf = null;
    if (familyname != null) {
      tf = Typeface.create(familyname, fontStyle);
      if (tf != null) {
        textView.setTypeface(tf);
        return;
      }
    }
    switch (fontFamily) {
      case 1:
        tf = Typeface.SANS_SERIF;
        break;
      case 2:
        tf = Typeface.SERIF;
        break;
      case 3:
        tf = Typeface.MONOSPACE;
        break;
    }

    textView.setTypeface(tf, fontStyle);
  }

  public void setText(CharSequence text) {
    textView.setText(text);
  }

  public final void setText(int resId) {
    textView.setText(resId);
  }

  public CharSequence getText() {
    return textView.getText();
  }

  @TargetApi(23)
  private void setTextAppearance(int resId) {
    // Before API 23 only the overload that takes a Context exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      textView.setTextAppearance(getContext(), resId);
    } else {
      textView.setTextAppearance(resId);
    }
  }

  public void setTextColor(int color) {
    textView.setTextColor(color);
  }

  public void setTextColor(ColorStateList colors) {
    textView.setTextColor(colors);
  }

  /**
   * TextView reads this size in scaled pixels (sp); use setTextSizeForUnit for other units.
   */
  public void setTextSize(float size) {
    textView.setTextSize(size);
  }

  public void setTextSizeForUnit(int unit, float size) {
    textView.setTextSize(unit, size);
  }

  public void setCompoundDrawables(
      @Nullable Drawable left,
      @Nullable Drawable top,
      @Nullable Drawable right,
      @Nullable Drawable bottom) {
    // Uses intrinsic bounds so callers need not set bounds on the drawables; a null argument
    // leaves that side empty.
    textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
  }

  public void setDrawablePadding(int padding) {
    textView.setCompoundDrawablePadding(padding);
  }

  public void setAllCaps(boolean allCaps) {
    textView.setAllCaps(allCaps);
  }

  public void setMaxLines(int maxlines) {
    textView.setMaxLines(maxlines);
  }
}
