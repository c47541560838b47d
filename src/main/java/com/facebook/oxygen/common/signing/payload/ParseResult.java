package com.facebook.oxygen.common.signing.payload;

import java.util.IllegalFormatException;
import java.util.Locale;

/** A wrapper that encapsulates the result of a payload parse operation. */
public class ParseResult {

  /**
   * Failed results carry this block rather than null; its ids are Integer.MIN_VALUE and its arrays
   * empty.
   */
  public static final SignatureBlock EMPTY =
      new SignatureBlock(Integer.MIN_VALUE, new byte[0], Integer.MIN_VALUE, new byte[0]);

  public final SignatureBlock signature;

  public final boolean valid;

  public final String error;

  private ParseResult(SignatureBlock block, boolean valid, String error) {
    this.signature = block;
    this.valid = valid;
    this.error = error;
  }

  /** Return a successful parse result. */
  public static ParseResult success(SignatureBlock signature) {
    // A successful result has an empty error string, never null.
    return new ParseResult(signature, true, "");
  }

  /** Return an unsuccessful parse result with the provided error message. */
  public static ParseResult failure(String error) {
    return new ParseResult(EMPTY, false, error);
  }

  /**
   * Return an unsuccessful parse result with the provided error message generated from the provided
   * format, much like {@link String#format(Locale, String, Object...)}.
   */
  public static ParseResult formattedFailure(String format, Object... args) {
    String errorMessage;
    // A bad format or mismatched arguments gives a fixed message instead of an exception, so
    // building a failure never throws.
    try {
      errorMessage = String.format(Locale.US, format, args);
    } catch (IllegalFormatException ife) {
      errorMessage = "There was parse failure, but provided formatted string is malformed.";
    }

    return failure(errorMessage);
  }
}
