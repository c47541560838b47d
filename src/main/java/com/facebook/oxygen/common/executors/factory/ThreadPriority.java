package com.facebook.oxygen.common.executors.factory;

import com.facebook.infer.annotation.Nullsafe;

/** Android thread priorities (nice values); a lower value means a higher priority. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum ThreadPriority {
  /** Highest priority. */
  FOREGROUND(10),

  /** Normal priority. */
  NORMAL(14),

  /** Lowest priority. */
  BACKGROUND(19);

  /**
   * A nice value that PriorityRunnable passes to Process.setThreadPriority; for example,
   * BACKGROUND gives 19.
   */
  private final int mAndroidThreadPriority;

  public int getAndroidThreadPriority() {
    return mAndroidThreadPriority;
  }

  ThreadPriority(int androidThreadPriority) {
    mAndroidThreadPriority = androidThreadPriority;
  }
}
