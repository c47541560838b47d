/*
 * Turns a cross-process error description into a local Throwable. buildThrowable uses the carried
 * cause if there is one, otherwise a RemoteStringifiedException built from the error string, and
 * otherwise one built from the error code. In each case linkCause hangs a LocalCallsiteException
 * off the bottom of that throwable's cause chain, so the local call site shows up in the trace.
 */
package com.facebook.oxygen.sdk.ipcexception;

import android.annotation.TargetApi;

import com.facebook.infer.annotation.Nullsafe;
import com.google.common.collect.ImmutableList;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class IpcException {

  /** Reason as to why an exception can be null. */
  public enum ExceptionNullReason {
    Deserialized,
    SerializationFailed,
    DeserializationFailed,
    NotIncluded,
  };

  private final int errorCode;

  private final Throwable cause;
  private final ExceptionNullReason nullReason;
  private final String stringifiedError;
  private final ImmutableList<ImmutableList<String>> stackTraces;

  public IpcException(
     int errorCode,
     Throwable cause,
     ExceptionNullReason nullReason,
     String stringifiedError,
     ImmutableList<ImmutableList<String>> stackTraces) {
    this.errorCode = errorCode;
    this.cause = cause;
    this.nullReason = nullReason;
    this.stringifiedError = stringifiedError;
    this.stackTraces = stackTraces;
  }

  /**
   * The returned throwable keeps its own message and stack, and the call-site exception becomes
   * its root cause. That call-site exception carries callerServiceClassName as its message, which
   * may be null. With no cause and no string, errorCode 7 gives the message "Remote error code 7".
   */
  public Throwable buildThrowable(String callerServiceClassName) {
    LocalCallsiteException callsiteException =
        new LocalCallsiteException(callerServiceClassName, this);
    if (cause != null) {
      linkCause(cause, callsiteException);
      return cause;
    }

    if (stringifiedError != null) {
      RemoteStringifiedException stringifiedException =
          new RemoteStringifiedException(stringifiedError, this);
      linkCause(stringifiedException, callsiteException);
      return stringifiedException;
    }

    RemoteStringifiedException throwable =
        new RemoteStringifiedException("Remote error code " + errorCode, this);

    linkCause(throwable, callsiteException);

    return throwable;
  }

  public Throwable buildThrowable() {
    return buildThrowable(null);
  }

  @TargetApi(19)
  void linkCause(final Throwable destination, final Throwable source) {
    // Walk down to the root cause and attach the call site exception there.
    Throwable cause = destination;
    // The loop body runs once; the loop only gives break a way to skip initCause.
    do {
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }

      // A stored cause that has already been through buildThrowable ends in a
      // LocalCallsiteException, so a second call stops here instead of stacking another one.
      if (cause.getClass() == source.getClass()) {
        // skip linking to a throwable of the same class
        break;
      }

      try {
        // initCause throws IllegalStateException if the root's cause was already set, even to null
        // through a constructor. The link is then dropped without notice.
        cause.initCause(source);
      } catch (IllegalStateException e) {
      }
    } while (false);
  }
}
