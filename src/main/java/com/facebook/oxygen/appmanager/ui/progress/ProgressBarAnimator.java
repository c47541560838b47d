/*
 * Runnable that eases the helper's progress bar toward the helper's target value in small steps.
 * Each run moves the bar part of the remaining gap and reschedules itself 10 ms later through the
 * helper, until the 200 ms window that began at the helper's animation start time has passed.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import android.widget.ProgressBar;

class ProgressBarAnimator implements Runnable {

    final InstallProgressDisplayHelper helper;

    ProgressBarAnimator(InstallProgressDisplayHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        ProgressBar progressBar = this.helper.progressBar;

        // Clamp the bar if it is already past the target progress.
        int currentProgress = progressBar.getProgress();
        // A bar ahead of the target jumps straight down, with no animation.
        if (currentProgress > this.helper.targetProgress) {
            currentProgress = this.helper.targetProgress;
            this.helper.progressBar.setProgress(this.helper.targetProgress);
        }

        if (currentProgress < this.helper.targetProgress) {
            long now = ((com.facebook.common.time.Clock) this.helper.clock.get()).now();
            // Fraction of the 200 ms animation that has elapsed.
            float t = (now - this.helper.animationStartTime) / 200.0F;
            // Outside the window nothing is drawn and nothing is rescheduled, so the animation
            // stops; an elapsed time of exactly zero also stops it.
            if (t > 0.f && t <= 1.f) {
                t = this.helper.interpolator.getInterpolation(t);
                // Each step closes a fraction of the remaining gap, for example at 40 toward 80
                // with an interpolated 0.5 the bar moves to 60.
                int value = Math.round((this.helper.targetProgress - currentProgress) * t);
                progressBar.setProgress(currentProgress + value);
                this.helper.scheduleAnimationUpdate(10);
            }
        }
    }
}
