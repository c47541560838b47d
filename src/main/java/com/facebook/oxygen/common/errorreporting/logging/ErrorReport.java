package com.facebook.oxygen.common.errorreporting.logging;

import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Describes an error report, containing an error message, an optional {@link Throwable}
 * error cause, and additional report metadata.
 */
public class ErrorReport {
  /**
   * The error report tag.
   */
  private final String tag;

  /**
   * The error report message.
   */
  private final String message;

  /**
   * An optional error cause throwable.
   */
  private final Throwable throwable;

  /**
   * Whether this error report should be considered "soft" (soft exception).
   */
  private final boolean soft;

  /**
   * The maximum length of the message in this report.
   */
  private final int maxLength;

  /**
   * Package-private, so reports are built only through ErrorReportBuilder or create(). Values are
   * copied at build time, so later builder changes do not affect this report.
   */
  ErrorReport(ErrorReportBuilder errorReportBuilder) {
    this.tag = errorReportBuilder.getTag();
    this.message = errorReportBuilder.getMessage();
    this.throwable = errorReportBuilder.getThrowable();
    this.soft = errorReportBuilder.isSoft();
    this.maxLength = errorReportBuilder.getMaxLength();
  }

  public static ErrorReportBuilder newBuilder(String tag, String message) {
    return new ErrorReportBuilder().setTag(tag).setMessage(message);
  }

  public static ErrorReport create(String tag, String message) {
    return new ErrorReportBuilder().setTag(tag).setMessage(message).build();
  }

  public String getTag() {
    return tag;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public boolean isSoft() {
    return soft;
  }

  public int getMaxLength() {
    return maxLength;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ErrorReport that = (ErrorReport) o;

    if (soft != that.soft) {
      return false;
    }
    if (maxLength != that.maxLength) {
      return false;
    }
    if (!Objects.equal(tag, that.tag)) {
      return false;
    }
    // Throwables are compared with equals, which for Throwable is identity unless a subclass
    // overrides it.
    if (!Objects.equal(throwable, that.throwable)) {
      return false;
    }
    return Objects.equal(message, that.message);
  }

  @Override
  public int hashCode() {
    // The throwable is left out of the hash. This stays consistent with equals, since equal
    // reports still hash alike.
    return hash(tag, message, soft, maxLength);
  }

  private static int hash(Object... objects) {
    // Arrays.hashCode boxes soft and maxLength and accepts a null tag or message.
    return Arrays.hashCode(objects);
  }
}
