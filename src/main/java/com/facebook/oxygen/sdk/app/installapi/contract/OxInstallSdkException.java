/*
 * SDK exception that carries an ErrorType alongside the usual message and cause, so callers can
 * branch on the kind of failure; each constructor mirrors one of Exception's and stores the type.
 */
package com.facebook.oxygen.sdk.app.installapi.contract;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.app.installapi.contract.common.ErrorType;
import com.facebook.sdk.annotations.SdkApi;

import java.io.Serializable;

/**
 * Exception thrown by SDK API methods to indicate various error scenarios
 */
@SdkApi
@Nullsafe(Nullsafe.Mode.RUNTIME)
public class OxInstallSdkException extends Exception implements Serializable {
  public OxInstallSdkException(ErrorType errorType) {
    mErrorType = errorType;
  }

  public OxInstallSdkException(ErrorType errorType, String message) {
    super(message);
    mErrorType = errorType;
  }

  public OxInstallSdkException(ErrorType errorType, String message, Throwable cause) {
    super(message, cause);
    mErrorType = errorType;
  }

  public OxInstallSdkException(ErrorType errorType, Throwable cause) {
    super(cause);
    mErrorType = errorType;
  }

  public ErrorType getErrorType() {
    return mErrorType;
  }

  private final ErrorType mErrorType;
  /**
   * Kept fixed so serialized instances stay readable across builds as long as the class's fields
   * do not change.
   */
  private static final long serialVersionUID = 3254305144258751006L;
}
