/*
 * Shows a single text banner over an activity's content, used by RestrictedModeBanner through the
 * injector. initView builds a TextView, places it just below the window's title area, hides it and
 * adds it on top of the window content. show then fills in the text and a background color chosen
 * by Type. hide and clearView act only on the view in the bannerView field. That field is the only
 * state, so the view belongs to whichever window last called initView or show.
 */
package com.facebook.oxygen.appmanager.devex.ui.common;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;

/**
 * Displays a banner on top of the activity window.
 */
public class BannerOverlay {

  private static volatile BannerOverlay sInstance;

  private TextView bannerView;

  /**
   * Double-checked singleton: the null check outside the lock skips synchronization once an
   * instance exists, and the volatile field makes a fully built instance visible to other threads.
   * If obtain returns null, nothing is constructed, and the method returns null while sInstance is
   * still unset.
   */
  public static final BannerOverlay getInstance(InjectionContext injector, Object ignored) {
    if (sInstance == null) {
      synchronized (BannerOverlay.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(sInstance, injector);
        if (scope != null) {
          try {
            injector.getScopedInjector();
            sInstance = new BannerOverlay();
          } finally {
            scope.release();
          }
        }
      }
    }
    return sInstance;
  }

  /**
   * Each call creates a new view, adds it to the window and overwrites bannerView, so only the
   * latest view is reachable afterwards. The tag marks the view by this class. GONE keeps it
   * invisible and layout-free until show is called.
   */
  public void initView(Window window) {
    bannerView = createBannerView(window);
    bannerView.setTag(BannerOverlay.class);
    bannerView.setVisibility(View.GONE);

    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL);
    // addContentView adds the banner beside the existing content instead of replacing it, so it
    // draws over the activity's own views.
    window.addContentView(bannerView, params);
  }

  /** Show or update the banner on the top of the activity */
  public void show(Window window, CharSequence message, Type type) {
    // Lets show work without a prior attach by creating the view on demand for this window.
    if (bannerView == null) {
      initView(window);
    }

    bannerView.setText(message);
    bannerView.setVisibility(View.VISIBLE);

    // colorId is a color resource id, resolved against the window's context.
    Drawable backgroundDrawable =
        new ColorDrawable(ContextCompat.getColor(window.getContext(), type.colorId));
    bannerView.setBackground(backgroundDrawable);
  }

  /** Hide banner view */
  public void hide() {
    // Safe to call before initView or after clearView; it does nothing then.
    if (bannerView == null) {
      return;
    }
    bannerView.setVisibility(View.GONE);
  }

  /** Drops the reference to the banner view */
  public void clearView() {
    // The view stays attached to its window; only the reference is dropped, so hide no longer
    // reaches it and the next show adds a fresh view.
    bannerView = null;
  }

  private TextView createBannerView(Window window) {
    Rect rectangle = new Rect();
    // The visible display frame's top is taken as the status bar height, and the content view's
    // top is subtracted from it. For example, a frame top of 72 and a content top of 0 give 72 px,
    // which becomes the banner's Y offset.
    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
    int statusBarHeight = rectangle.top;
    int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
    int titleBarHeight = statusBarHeight - contentViewTop;

    TextView bannerView = new TextView(window.getContext());
    bannerView.setClickable(true);
    bannerView.setHighlightColor(Color.TRANSPARENT);
    // LinkMovementMethod routes touches to ClickableSpans in the text, which the banner links
    // need. The transparent highlight hides the tap highlight on a link.
    bannerView.setMovementMethod(LinkMovementMethod.getInstance());
    bannerView.setY(titleBarHeight);
    bannerView.bringToFront();
    bannerView.setTextColor(ContextCompat.getColor(window.getContext(), android.R.color.white));
    // The float overload of setTextSize is in scaled pixels (sp).
    bannerView.setTextSize(12);
    return bannerView;
  }

  /**
   * Maps each banner kind to a framework color: dark red for WARNING and light green for INFO.
   */
  public static enum Type {
    WARNING(android.R.color.holo_red_dark),
    INFO(android.R.color.holo_green_light),
    ;

    public int colorId;

    private Type(int colorId) {
      this.colorId = colorId;
    }
  }
}
