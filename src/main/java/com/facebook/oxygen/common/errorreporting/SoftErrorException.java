/*
 * Checked exception carrying a soft error's message and cause, tagged with the fixed category
 * "soft error" for categorized reporting.
 */
package com.facebook.oxygen.common.errorreporting;

import com.facebook.errors.reporting.api.CategorizedError;
import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SoftErrorException extends Exception implements CategorizedError {
  public SoftErrorException(String message, Throwable throwable) {
    super(message, throwable);
  }

  @Override
  public String getCategory() {
    return "soft error";
  }
}
