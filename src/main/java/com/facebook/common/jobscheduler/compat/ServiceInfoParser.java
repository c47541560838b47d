/*
 * Holds one static flag, false at class load, shared across type arguments.
 */
package com.facebook.common.jobscheduler.compat;

class ServiceInfoParser<T> {
  private static boolean initialized = false;
}
