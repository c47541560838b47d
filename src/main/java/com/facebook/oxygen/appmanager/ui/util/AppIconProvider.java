/*
 * Converts drawables, given directly or by resource id, into bitmaps for a notification's large
 * icon. fromResource loads the drawable through the injected Context and passes it to
 * fromDrawable. A bitmap-backed drawable is returned as is; any other drawable is drawn onto a new
 * ARGB_8888 bitmap sized from the platform's large-icon dimensions.
 */
package com.facebook.oxygen.appmanager.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * Turns app icons into bitmaps of the size of a notification's large icon.
 */
public class AppIconProvider {
  private final Provider<Context> context;

  public static final AppIconProvider getInstance(InjectionContext injectionContext, Object outerContext) {
    try {
      // The scope is exited in finally, so it is left even when the constructor throws.
      InjectorRegistry.enterScope(injectionContext);
      return new AppIconProvider(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppIconProvider(InjectionContext injectionContext) {
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
  }

  public Bitmap fromResource(int drawableResId) {
    return fromDrawable(context.get().getDrawable(drawableResId));
  }

  /** A bitmap drawable gives its own bitmap; any other drawable is drawn at the large icon size. */
  public Bitmap fromDrawable(Drawable drawable) {
    // A BitmapDrawable whose bitmap is null falls through and is drawn like any other drawable.
    if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
      // This bitmap is not scaled, so its size can differ from the large-icon size.
      return ((BitmapDrawable) drawable).getBitmap();
    }
    Resources resources = context.get().getResources();
    int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // This sets the caller's drawable bounds to the icon size, and they stay set after the call.
    drawable.setBounds(0, 0, width, height);
    drawable.draw(canvas);
    return bitmap;
  }
}
