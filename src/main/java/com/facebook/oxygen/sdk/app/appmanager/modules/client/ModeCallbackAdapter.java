package com.facebook.oxygen.sdk.app.appmanager.modules.client;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModulesContract;
import com.facebook.oxygen.sdk.ipcexception.IpcException;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The modules API client: calls the app manager's modules provider for module install and delete
 * sessions, opens their files and passes session changes on to registered listeners.
 */
public class ModeCallbackAdapter {
  private static final Uri API_URI = new Uri.Builder()
      .scheme("content").authority(ModulesContract.AUTHORITY).build();

  private final Context context;
  private final IpcExceptionHandler exceptionHandler;
  private final ContentResolver contentResolver;
  final Handler handler;

  public ModeCallbackAdapter(Context context, IpcExceptionHandler exceptionHandler,
      ContentResolver contentResolver, Handler handler) {
    this.context = context;
    this.exceptionHandler = exceptionHandler;
    this.contentResolver = contentResolver;
    this.handler = handler;
  }

  /** Returns the new session's id. A deferred install waits for the download queue. */
  public long install(List<String> moduleNames, boolean deferred) throws RemoteException {
    Bundle request = new Bundle();
    request.putStringArrayList("module_names", new ArrayList<>(moduleNames));
    request.putBoolean("deferred", deferred);
    return call("install", request).getLong("session_id");
  }

  public long delete(List<String> moduleNames) throws RemoteException {
    Bundle request = new Bundle();
    request.putStringArrayList("module_names", new ArrayList<>(moduleNames));
    return call("delete", request).getLong("session_id");
  }

  /** True when the cancel request was sent, not when the session is already cancelled. */
  public boolean cancel(long sessionId) throws RemoteException {
    return call("cancel", sessionRequest(sessionId)).getBoolean("is_request_sent");
  }

  public ModuleSessionState getModuleSessionState(long sessionId) throws RemoteException {
    return ModuleSessionState.fromBundle(
        call("get_module_session_state", sessionRequest(sessionId)).getBundle("state"));
  }

  public List<ModuleSessionState> getAllModuleSessionStates() throws RemoteException {
    List<ModuleSessionState> states = new ArrayList<>();
    ArrayList<Bundle> bundles =
        call("get_all_module_session_states", new Bundle()).getParcelableArrayList("states");
    for (Bundle bundle : bundles) {
      states.add(ModuleSessionState.fromBundle(bundle));
    }
    return states;
  }

  /** The file id is the file's uri under the modules provider (see ModuleFile). */
  public ParcelFileDescriptor openModuleFile(String fileId) throws RemoteException {
    try {
      return contentResolver.openFileDescriptor(Uri.parse(fileId), "r");
    } catch (FileNotFoundException e) {
      throw remoteException(e);
    }
  }

  /** Each change of a session uri under the provider reaches the listener on the handler. */
  public void registerListener(ModuleSessionListener listener) {
    contentResolver.registerContentObserver(API_URI, /* notifyForDescendants */ true,
        listener.observer);
  }

  public void unregisterListener(ModuleSessionListener listener) {
    contentResolver.unregisterContentObserver(listener.observer);
  }

  private static Bundle sessionRequest(long sessionId) {
    Bundle request = new Bundle();
    request.putLong("session_id", sessionId);
    return request;
  }

  // A failure on the provider's side comes back under "exception" and is thrown here: a runtime
  // error as itself, anything else as a RemoteException.
  private Bundle call(String method, Bundle request) throws RemoteException {
    Bundle response = contentResolver.call(API_URI, method, null, request);
    if (response == null) {
      throw new RemoteException("No response from " + ModulesContract.AUTHORITY + " to " + method);
    }
    Bundle exception = response.getBundle("exception");
    if (exception == null) {
      return response;
    }
    Throwable error = toIpcException(exception).buildThrowable(getClass().getName());
    if (error instanceof RuntimeException) {
      throw (RuntimeException) error;
    }
    throw remoteException(error);
  }

  private static IpcException toIpcException(Bundle bundle) {
    Serializable cause = bundle.getSerializable("exception");
    String nullReason = bundle.getString("null_reason");
    ImmutableList.Builder<ImmutableList<String>> stackTraces = ImmutableList.builder();
    List<String> traces = bundle.getStringArrayList("stack_traces");
    if (traces != null) {
      for (String trace : traces) {
        stackTraces.add(ImmutableList.copyOf(Splitter.on('\n').split(trace)));
      }
    }
    return new IpcException(
        0,
        (Throwable) cause,
        cause != null
            ? IpcException.ExceptionNullReason.Deserialized
            : nullReason != null
                ? IpcException.ExceptionNullReason.valueOf(nullReason)
                : IpcException.ExceptionNullReason.NotIncluded,
        bundle.getString("stringified_error"),
        stackTraces.build());
  }

  private static RemoteException remoteException(Throwable cause) {
    RemoteException exception = new RemoteException(cause.toString());
    exception.initCause(cause);
    return exception;
  }
}
