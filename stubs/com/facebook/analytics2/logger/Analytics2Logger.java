// Stand-in for the maker's analytics library (analytics2): the event logger.
package com.facebook.analytics2.logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.facebook.analytics2.uploader.okhttp3.OkHttp3AnalyticsUploader;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.report.api.ReportInfo;
import com.facebook.report.api.ReportSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Hands out events, runs the processors on each logged one, keeps them in a normal and a
 * high-priority batch and uploads the batches on its own thread: high-priority events at once,
 * normal ones every {@link #BATCH_SIZE} events or when an upload is requested.
 */
public class Analytics2Logger {

  private static final String TAG = "Analytics2Logger";
  static final int BATCH_SIZE = 50;

  private final Context context;
  final Builder config;
  private final List<JSONObject> normalBatch = new ArrayList<>();
  private final List<JSONObject> highPriorityBatch = new ArrayList<>();
  @Nullable private Handler handler;
  @Nullable private OkHttp3AnalyticsUploader uploader;

  private Analytics2Logger(Builder builder) {
    this.context = builder.context;
    this.config = builder;
  }

  /** An event of the given type, sampled unless the event filter drops its name. */
  public EventBuilder getLogger(EventType type) {
    return new EventBuilder(
        this, type.module, type.name, !isFiltered(type.name), type.highPriority);
  }

  public EventBuilder create(
      String eventName, boolean sampled, EventLogType logType, boolean highPriority) {
    return new EventBuilder(this, null, eventName, sampled && !isFiltered(eventName), highPriority);
  }

  public EventBuilder create(String eventName, boolean highPriority) {
    return create(eventName, true, EventLogType.CLIENT_EVENT, highPriority);
  }

  private boolean isFiltered(String eventName) {
    return config.eventFilter != null && config.eventFilter.shouldFilter(eventName);
  }

  void enqueue(EventBuilder event) {
    config.filters.process(event);
    config.eventListeners.process(event);
    JSONObject record = new JSONObject();
    try {
      record.put("name", event.name);
      if (event.module != null) {
        record.put("module", event.module);
      }
      record.put("time", config.clock != null ? config.clock.now() : System.currentTimeMillis());
      record.put("extra", new JSONObject(event.getParams().toString()));
    } catch (JSONException e) {
      DebugLogger.error(TAG, e, "Dropping event %s", event.name);
      return;
    }
    boolean uploadNow;
    synchronized (this) {
      List<JSONObject> batch = event.highPriority ? highPriorityBatch : normalBatch;
      batch.add(record);
      uploadNow = event.highPriority || batch.size() >= BATCH_SIZE;
    }
    if (uploadNow) {
      requestUpload(event.highPriority);
    }
  }

  /** Uploads the normal or the high-priority batch on the logger's thread. */
  void requestUpload(final boolean highPriority) {
    getHandler().post(() -> upload(highPriority));
  }

  private synchronized Handler getHandler() {
    if (handler == null) {
      DefaultHandlerThreadFactory factory =
          newInstance(config.handlerThreadFactoryClass, DefaultHandlerThreadFactory.class);
      HandlerThread thread =
          factory.createHandlerThread("Analytics2-Upload", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    return handler;
  }

  private void upload(boolean highPriority) {
    List<JSONObject> events;
    synchronized (this) {
      List<JSONObject> batch = highPriority ? highPriorityBatch : normalBatch;
      if (batch.isEmpty()) {
        return;
      }
      events = new ArrayList<>(batch);
      batch.clear();
    }
    try {
      if (uploader == null) {
        if (config.uploaderClass == null) {
          throw new IllegalStateException("No uploader class set");
        }
        uploader = newInstance(config.uploaderClass, null);
      }
      uploader.upload(toBatch(events).toString());
    } catch (Exception e) {
      DebugLogger.warn(TAG, e, "Upload of %d events failed; keeping them", events.size());
      synchronized (this) {
        (highPriority ? highPriorityBatch : normalBatch).addAll(0, events);
      }
    }
  }

  private JSONObject toBatch(List<JSONObject> events) throws JSONException {
    JSONObject batch = new JSONObject();
    batch.put("time", config.clock != null ? config.clock.now() : System.currentTimeMillis());
    ReportInfo info = config.reportInfo;
    if (info != null) {
      batch.put("app_id", info.packageName);
      batch.put("flavor", info.flavor);
      if (config.appVersionFlag != null && config.appVersionFlag.isEnabled()) {
        batch.put("app_ver", info.versionName);
        batch.put("build_num", info.versionCode);
      }
    }
    if (config.reportSource != null) {
      batch.put("uid", config.reportSource.getSource());
    }
    if (config.cachedValueSource != null) {
      batch.put("value", config.cachedValueSource.getValue());
    }
    if (config.connectivityFlag != null
        && config.connectivityFlag.isSet()
        && config.connectionTypeSource != null) {
      batch.put("conn", config.connectionTypeSource.getConnectionType());
    }
    batch.put("data", new JSONArray(events));
    return batch;
  }

  private <T> T newInstance(@Nullable Class<? extends T> clazz, @Nullable Class<T> fallback) {
    try {
      if (clazz != null) {
        return clazz.getConstructor(Context.class).newInstance(context);
      }
      return fallback.getConstructor(Context.class).newInstance(context);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + clazz, e);
    }
  }

  /** Collects the parts of a logger. */
  public static class Builder {
    final Context context;
    EventProcessorList filters = new EventProcessorList();
    EventProcessorList eventListeners = new EventProcessorList();
    @Nullable ReportInfo reportInfo;
    @Nullable ReportSource reportSource;
    @Nullable Flag connectivityFlag;
    @Nullable EventFilter eventFilter;
    @Nullable FeatureFlag appVersionFlag;
    @Nullable Clock clock;
    @Nullable CachedValueSource cachedValueSource;
    @Nullable Class<? extends OkHttp3AnalyticsUploader> uploaderClass;
    @Nullable ConnectionTypeSource connectionTypeSource;
    @Nullable Class<? extends DefaultHandlerThreadFactory> handlerThreadFactoryClass;

    public Builder(Context context) {
      this.context = context.getApplicationContext() != null
          ? context.getApplicationContext()
          : context;
    }

    public Builder setFilters(EventProcessorList filters) {
      this.filters = filters;
      return this;
    }

    public Builder setEventListeners(EventProcessorList eventListeners) {
      this.eventListeners = eventListeners;
      return this;
    }

    public Builder setReportInfo(ReportInfo reportInfo) {
      this.reportInfo = reportInfo;
      return this;
    }

    public Builder setReportSource(ReportSource reportSource) {
      this.reportSource = reportSource;
      return this;
    }

    public Builder setConnectivityFlag(Flag connectivityFlag) {
      this.connectivityFlag = connectivityFlag;
      return this;
    }

    public Builder setEventFilter(EventFilter eventFilter) {
      this.eventFilter = eventFilter;
      return this;
    }

    public Builder setAppVersionFlag(FeatureFlag appVersionFlag) {
      this.appVersionFlag = appVersionFlag;
      return this;
    }

    public Builder setClock(Clock clock) {
      this.clock = clock;
      return this;
    }

    public Builder setCachedValueSource(CachedValueSource cachedValueSource) {
      this.cachedValueSource = cachedValueSource;
      return this;
    }

    public Builder setUploaderClass(Class<? extends OkHttp3AnalyticsUploader> uploaderClass) {
      this.uploaderClass = uploaderClass;
      return this;
    }

    public Builder setConnectionTypeSource(ConnectionTypeSource connectionTypeSource) {
      this.connectionTypeSource = connectionTypeSource;
      return this;
    }

    public Builder setHandlerThreadFactoryClass(
        Class<? extends DefaultHandlerThreadFactory> handlerThreadFactoryClass) {
      this.handlerThreadFactoryClass = handlerThreadFactoryClass;
      return this;
    }

    public Analytics2Logger build() {
      return new Analytics2Logger(this);
    }
  }
}
