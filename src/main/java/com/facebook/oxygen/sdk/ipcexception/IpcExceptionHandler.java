package com.facebook.oxygen.sdk.ipcexception;

import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Packs an exception into the "exception" bundle that a provider hands back over IPC: the
 * exception itself when it serializes, and always its text and the stack of each cause, so the
 * caller can rebuild an {@link IpcException}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IpcExceptionHandler {
  private final ExceptionReporter reporter;

  public IpcExceptionHandler(ExceptionReporter reporter) {
    this.reporter = reporter;
  }

  public Bundle toBundle(Throwable error) {
    Bundle bundle = new Bundle();
    bundle.putString("stringified_error", error.toString());
    ArrayList<String> stackTraces = new ArrayList<>();
    for (Throwable t = error; t != null; t = t.getCause()) {
      StringBuilder trace = new StringBuilder(t.toString());
      for (StackTraceElement element : t.getStackTrace()) {
        trace.append('\n').append(element);
      }
      stackTraces.add(trace.toString());
    }
    bundle.putStringArrayList("stack_traces", stackTraces);
    try {
      // Serialized once here, so a failure is reported and not thrown later by the Binder.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(error);
      bundle.putSerializable("exception", error);
    } catch (IOException | RuntimeException e) {
      reporter.report("IpcExceptionHandler_SERIALIZATION_FAILED", e);
      bundle.putString("null_reason", IpcException.ExceptionNullReason.SerializationFailed.name());
    }
    return bundle;
  }
}
