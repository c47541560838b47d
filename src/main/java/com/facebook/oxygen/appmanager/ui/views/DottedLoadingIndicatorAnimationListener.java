/*
 * Advances the indicator's shared selected index each time the animation repeats, counting up and
 * resetting to 0 once it reaches 5; start and end events are ignored.
 */
package com.facebook.oxygen.appmanager.ui.views;

import android.view.animation.Animation;

/** The animation listener for the dotted loading indicator. */
class DottedLoadingIndicatorAnimationListener implements Animation.AnimationListener {

    final DottedLoadingIndicator indicator;

    DottedLoadingIndicatorAnimationListener(DottedLoadingIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        indicator.selectedIndex++;
        if (indicator.selectedIndex == 5) {
            indicator.selectedIndex = 0; // reset to the initial state
        }
    }
}
