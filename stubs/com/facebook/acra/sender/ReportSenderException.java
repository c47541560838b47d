// Stand-in for the maker's crash reporting library (acra): a failed send.
package com.facebook.acra.sender;

/** A report could not be delivered. */
public class ReportSenderException extends Exception {

  public ReportSenderException(String message) {
    super(message);
  }

  public ReportSenderException(String message, Throwable cause) {
    super(message, cause);
  }
}
