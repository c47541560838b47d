package com.facebook.oxygen.appmanager.update.core;

import android.content.Intent;

import com.facebook.inject.InjectionContext;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands the result of an UpdateService request back to whoever enqueued it. The intent carries a
 * request id across the job queue; a request started without one (e.g. from outside the app)
 * still gets a future, which nobody reads.
 */
public class ServiceFutureManager {

  private static final String EXTRA_REQUEST_ID = "service_future_id";

  private static volatile ServiceFutureManager instance;

  private final AtomicLong nextRequestId = new AtomicLong(1);
  private final Map<Long, SettableFuture<Object>> futures = new ConcurrentHashMap<>();

  public static final ServiceFutureManager getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (ServiceFutureManager.class) {
        if (instance == null) {
          instance = new ServiceFutureManager();
        }
      }
    }
    return instance;
  }

  /** Registers the intent for a result; called before the intent is enqueued. */
  @SuppressWarnings("unchecked")
  public <T> SettableFuture<T> enqueue(Intent intent) {
    long requestId = nextRequestId.getAndIncrement();
    intent.putExtra(EXTRA_REQUEST_ID, requestId);
    SettableFuture<Object> future = SettableFuture.create();
    futures.put(requestId, future);
    return (SettableFuture<T>) (SettableFuture<?>) future;
  }

  /** The future of the request, for the service to complete. */
  public SettableFuture<Object> startRequest(Intent intent) {
    SettableFuture<Object> future = futures.get(intent.getLongExtra(EXTRA_REQUEST_ID, -1L));
    return future != null ? future : SettableFuture.<Object>create();
  }

  /** Forgets the request; a future still open is failed so no caller waits forever. */
  public void finishRequest(Intent intent) {
    SettableFuture<Object> future = futures.remove(intent.getLongExtra(EXTRA_REQUEST_ID, -1L));
    if (future != null && !future.isDone()) {
      future.setException(new IllegalStateException("Request finished without result: " + intent));
    }
  }
}
