/*
 * A frame layout whose content is inflated on demand from an app's details. setAppDetails inflates
 * the layout given by the details into this view, then may swap the header image, and logs a
 * missing resource instead of throwing. refreshHeaderLogo finds no logo before inflation and then
 * does nothing.
 */
package com.facebook.oxygen.appmanager.ui.preloadedapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.ResourceIds.DrawableRes;
import com.facebook.ResourceIds.IdRes;
import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;

public class HeaderLayout extends FrameLayout {

  public HeaderLayout(Context context) {
    super(context);
  }

  public HeaderLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setAppDetails(AppDetails appDetails) {
    try {
      inflate(getContext(), appDetails.getPriority(), this);
      setupHeaderImage(appDetails.getInstallerPackage());
    } catch (Resources.NotFoundException rnfe) {
      DebugLogger.error("HeaderLayout", "Resource not found", rnfe);
    }
  }

  private void setupHeaderImage(String installerPackage) {
    // Only these two installer packages get the header image swapped. Any other package keeps the
    // image from the inflated layout.
    if (!"com.facebook.katana".equals(installerPackage)
        && !"com.facebook.katana.stub".equals(installerPackage)) {
      return;
    }

    final ImageView headerImage = findViewById(IdRes.login_header_bg_hands);
    if (headerImage == null) {
      return;
    }

    // so this must be fb4a
    if (getHeightWidthRatio() >= 1.5 && getResources().getDisplayMetrics().heightPixels >= 801) {
      headerImage.setImageResource(DrawableRes.hands_banner_blue_tall);
    } else {
      headerImage.setImageResource(DrawableRes.hands_banner_blue_short);
    }
  }

  public void refreshHeaderLogo() {
    final ImageView headerImage = findViewById(IdRes.header_logo);
    if (headerImage != null) {
      ViewScaler.scaleImageView(getContext(), headerImage);
    }
  }

  private double getHeightWidthRatio() {
    double heightPx = (double) getResources().getDisplayMetrics().heightPixels;
    double widthPx = (double) getResources().getDisplayMetrics().widthPixels;
    // Uses the display metrics rather than this view's size. In landscape the ratio drops below 1,
    // which picks the short banner.
    return heightPx / widthPx;
  }
}
