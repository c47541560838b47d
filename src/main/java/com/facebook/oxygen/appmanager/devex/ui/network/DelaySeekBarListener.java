/*
 * Keeps the fragment's delay in step with the seek bar. Each progress change is stored in the
 * shared AtomicInteger that the test loop reads, and shown as a label such as 5s.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.widget.SeekBar;

class DelaySeekBarListener implements SeekBar.OnSeekBarChangeListener {

  final NetworkTestFragment fragment;

  DelaySeekBarListener(NetworkTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    fragment.delaySeconds.set(progress);
    fragment.delayStatusText.setText(String.valueOf(fragment.delaySeconds) + "s");
  }

  /**
   * Touch start and stop need no handling; only progress changes matter.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }
}
