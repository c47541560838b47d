/*
 * Mutable, chainable holder for ErrorReport fields; because the constructor is package-private,
 * callers get a builder through ErrorReport.newBuilder or create.
 */
package com.facebook.oxygen.common.errorreporting.logging;

/**
 * Builder object for {@link ErrorReport}.
 */
public class ErrorReportBuilder {
  private String tag;
  private String message;
  private Throwable throwable;
  private boolean soft;
  /**
   * Default message length limit; soft defaults to false and the other fields to null.
   */
  private int maxLength = 1000;

  ErrorReportBuilder() {
  }

  public String getTag() {
    return tag;
  }

  public ErrorReportBuilder setTag(String tag) {
    this.tag = tag;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public ErrorReportBuilder setMessage(String message) {
    this.message = message;
    return this;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public ErrorReportBuilder setThrowable(Throwable throwable) {
    this.throwable = throwable;
    return this;
  }

  public boolean isSoft() {
    return soft;
  }

  public ErrorReportBuilder setSoft(boolean soft) {
    this.soft = soft;
    return this;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public ErrorReportBuilder setMaxLength(int maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  public ErrorReport build() {
    // The report copies the builder's current values, so later setter calls on this builder do not
    // change reports already built.
    return new ErrorReport(this);
  }
}
