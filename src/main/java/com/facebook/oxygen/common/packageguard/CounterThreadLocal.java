/*
 * Thread-local counter whose value on each thread starts at zero until set.
 */
package com.facebook.oxygen.common.packageguard;

class CounterThreadLocal extends ThreadLocal {
  @Override
  protected Object initialValue() {
    return defaultValue();
  }

  protected Integer defaultValue() {
    return 0;
  }
}
