/*
 * Detects a stalled UI thread by posting a runnable to the UI handler and checking, at each poll,
 * whether the tick the runnable reports has moved. begin() posts the first message, and the
 * singleton ANRDetectorThread calls detectANR every mDelay seconds while holding its own monitor.
 * An unchanged tick captures the UI thread's stack and collects a thread dump. A changed tick
 * reports any open ANR as recovered and posts the runnable again. start, pause, stop and setDelay
 * on the detector all forward to that one thread.
 */
package com.facebook.acra;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Periodically pings the UI thread to detect ANRs and reports them to {@link ANRReport}
 */
public class ANRDetector {
  private final String LOG_TAG = ANRDetector.class.getSimpleName();

  private final Handler mHandler;
  private final ANRDetectorRunnable mAnrDetectorRunnable;
  private final ANRReport mANRReport;
  private final Throwable mCauseThrowable;

  private int mLastTick;
  private boolean mANRDetected;
  private StackTraceElement[] mLastStackTrace;
  private ANRDataProvider mANRDataProvider;
  private boolean mIsInternalBuild;
  private long mANRReportTime = -1;

  /**
   * List of methods that should be blacklisted
   */
  private static final List<String> BLACKLISTED_METHODS =
    new ArrayList<String>() {
      {
        // A UI stack that contains either of these frames is never captured, matched on
        // "class.method".
        add("android.os.MessageQueue.nativePollOnce");
        add("android.os.Handler.handleCallback");
      }
    };

  public ANRDetector(
    ANRDetectorRunnable anrDetectorRunnable,
    ANRReport ANRReport,
    Handler handler) {
    mHandler = handler;
    mAnrDetectorRunnable = anrDetectorRunnable;
    mANRReport = ANRReport;
    mCauseThrowable = new ANRException("ANR detected by ANRWatchdog");
  }

  public void begin() {
    mLastTick = -1;
    sendMessageToHandler();
  }

  private void startANRDataCapture(long pollingDelaySeconds) throws IOException {
    // The provider hears about the ANR state only on the first stalled poll of a run, not on each
    // repeat.
    if(!mANRDetected) {
      mANRDetected = true;
      if(mANRDataProvider != null) {
        mANRDataProvider.reportAnrState(true);
      }
    }
    StackTraceElement stackTrace[] = mHandler.getLooper().getThread().getStackTrace();
    // mLastStackTrace starts null, so the first capture always passes this check; later polls
    // stuck on an identical stack skip collecting another dump.
    if (!isBlacklisted(stackTrace) && !Arrays.deepEquals(mLastStackTrace, stackTrace)) {
      mLastStackTrace = stackTrace;
      if (shouldReportANRStats()) {
        mANRReportTime = getRealTimeSinceBoot();
        mCauseThrowable.setStackTrace(stackTrace);
        Log.e(LOG_TAG, "Generating ANR Report", mCauseThrowable);
        // The last argument is true only when no data provider has been set.
        mANRReport.collectThreadDump(pollingDelaySeconds, android.os.Process.getElapsedCpuTime(),
          !isANRReportGKAvailable());
      }
    }
  }

  /**
   * Posting happens only on this path, so while the tick is stuck no extra messages pile up behind
   * the pending one.
   */
  private void endAndProcessANRDataCapture() {
    if(mANRDetected) {
      mANRDetected = false;
      if (shouldReportANRStats()) {
        Log.i(LOG_TAG, "Reporting ANR Dump: RECOVERED");
        // For example, a dump collected at 10,000 ms and recovery at 17,500 ms reports 7,500.
        long timeData = getRealTimeSinceBoot() - mANRReportTime;
        mANRReport.reportThreadDump(timeData);
      }
      if(mANRDataProvider != null) {
        mANRDataProvider.reportAnrState(false);
      }
    }
    sendMessageToHandler();
  }

  public void detectANR(long pollingDelaySeconds) throws IOException {
    final int tick = mAnrDetectorRunnable.getTick();
    // begin sets mLastTick to -1, so the first poll counts as progress unless the tick is itself
    // -1. Internal builds with an attached debugger never count a stuck tick as an ANR.
    if (tick == mLastTick && !isDebuggerConnected()) { // Tick didn't increase
      // UI thread is not responding, trigger ANR data capture
      startANRDataCapture(pollingDelaySeconds);
    } else {
      endAndProcessANRDataCapture();
    }
    mLastTick = tick;
  }

  public void setANRDataProvider(ANRDataProvider ANRDataProvider) {
    this.mANRDataProvider = ANRDataProvider;
    Log.i(LOG_TAG, "ANR Reports will " + (shouldReportANRStats() ? "" : "NOT") + " be sent");
  }

  private boolean shouldReportANRStats() {
    boolean shouldReport = false;
    if(isANRReportGKAvailable()) {
      // Non-null here because isANRReportGKAvailable just checked it.
      shouldReport = mANRDataProvider.shouldANRDetectorRun();
    } else {
      shouldReport = ACRA.getCachedANRGKValue();
      Log.i(LOG_TAG, "Using cached ANR GK: " + shouldReport);
    }
    return shouldReport;
  }

  private boolean isANRReportGKAvailable() {
    return (mANRDataProvider != null);
  }

  private boolean isDebuggerConnected() {
    return mIsInternalBuild && Debug.isDebuggerConnected();
  }

  public static boolean isBlacklisted(StackTraceElement[] stackTraceElements) {
    boolean blacklisted = false;
    // An empty stack is never blacklisted.
    for(StackTraceElement stackTraceElement : stackTraceElements) {
      final String line = stackTraceElement.getClassName() + "."
        + stackTraceElement.getMethodName();
      if(BLACKLISTED_METHODS.contains(line)) {
        blacklisted = true;
        break;
      }
    }
    return blacklisted;
  }

  private void sendMessageToHandler() {
    Message message = Message.obtain(mHandler, mAnrDetectorRunnable);
    // Asynchronous messages are not held back by synchronization barriers in the message queue, so
    // the ping is not delayed by them.
    if (Build.VERSION.SDK_INT >= 16) {
      Api16Utils.setMessageAsyncBit(message);
    }
    message.sendToTarget();
  }

  public long getRealTimeSinceBoot() {
    return SystemClock.elapsedRealtime();
  }

  public void setIsInternalBuild(boolean isInternalBuild) {
    mIsInternalBuild = isInternalBuild;
  }

  public void reportSoftError(String message, Throwable error) {
    if(mANRDataProvider != null) {
      mANRDataProvider.reportSoftError(message, error);
    }
  }

  public void sendCachedANRReports(ErrorReporter errorReporter) {
    ANRDetector.ANRDetectorThread.getInstance(this).sendCachedANRReports(errorReporter);
  }

  @SuppressLint("BadMethodUse-java.lang.Thread.start")
  public void start() {
    ANRDetector.ANRDetectorThread.getInstance(this).start();
  }

  public void pause() {
    ANRDetector.ANRDetectorThread.getInstance(this).pauseDetector();
  }

  public void stop() {
    ANRDetector.ANRDetectorThread.getInstance(this).stopDetector();
  }

  public void setDelay(long pollingDelaySeconds) {
    ANRDetector.ANRDetectorThread.getInstance(this).setDelay(pollingDelaySeconds);
  }

  /**
   * Marks messages as asynchronous, available from API level 16
   */
  static class Api16Utils {
    @SuppressLint("BadMethodUse-android.os.Message.setAsynchronous")
    static void setMessageAsyncBit(Message message) {
      message.setAsynchronous(true);
    }
  }

  static class ANRDetectorThread extends Thread {
    public static final int DEFAULT_DELAY_SECONDS = 5;

    private static final String LOG_TAG = ANRDetectorThread.class.getSimpleName();

    private static ANRDetectorThread mInstanceSingleton;

    private final ANRDetector mANRDetector;
    private boolean mSendCachedReports;
    private ErrorReporter mErrorReporter;
    private long mDelay;
    private boolean mIsRunning;
    private boolean mIsPaused;

    /**
     * Later calls return the same thread until it is stopped, tied to the first detector passed.
     */
    public static ANRDetectorThread getInstance(ANRDetector anrDetector) {
      // Not synchronized, so concurrent first calls could each build a thread.
      if(mInstanceSingleton == null) {
        mInstanceSingleton =
          new ANRDetectorThread(anrDetector, DEFAULT_DELAY_SECONDS);
      }
      return mInstanceSingleton;
    }

    private ANRDetectorThread(ANRDetector anrDetector, long pollingDelaySeconds) {
      mANRDetector = anrDetector;
      mDelay = pollingDelaySeconds;

      setName("ANRDetector");
      setPriority(MAX_PRIORITY);
    }

    @Override
    @SuppressLint("BadMethodUse-java.lang.Thread.start")
    public synchronized void start() {
      mIsPaused = false;
      // When the thread is already running, notify wakes the run loop from either its timed wait
      // or its paused wait.
      if(mIsRunning) {
        Log.d(LOG_TAG, "ANRDetectorThread resuming");
        notify();
      } else {
        super.start();
        mIsRunning = true;
        // Runs while start still holds the monitor, and run is synchronized, so mLastTick is reset
        // before the first detectANR.
        mANRDetector.begin();
        Log.d(LOG_TAG, "ANRDetectorThread start finished");
      }
    }

    @Override
    public synchronized void run() {
      // The loop keeps the monitor except while inside wait, so pause, stop, setDelay and
      // sendCachedANRReports only take effect between polls.
      while(mIsRunning) {
        if(mSendCachedReports) {
          mSendCachedReports = false;
          // Integer.MAX_VALUE with a null argument is passed through to ErrorReporter for the
          // cached ANR type.
          mErrorReporter.prepareReports(Integer.MAX_VALUE, null,
            ErrorReporter.CrashReportType.CACHED_ANR_REPORT);
        }
        if(!mIsPaused) {
          try {
            mANRDetector.detectANR(mDelay);
          } catch(Exception e) {
            onDetectorError(e);
          }
          try {
            // A delay of 0 gives wait(0), which blocks until notified rather than polling
            // continuously.
            wait(TimeUnit.SECONDS.toMillis(mDelay));
          } catch(InterruptedException ex) {
            // Do nothing
          }
        } else {
          try {
            wait();
          } catch(InterruptedException ex) {
            // Do nothing
          }
        }
      }
      Log.d(LOG_TAG, "ANRDetectorThread run loop ending");
    }

    public synchronized void pauseDetector() {
      Log.d(LOG_TAG, "ANRDetectorThread pauseDetector called");
      // The current timed wait still finishes; after that the loop waits without a timeout until
      // start notifies it.
      mIsPaused = true;
    }

    public synchronized void stopDetector() {
      Log.d(LOG_TAG, "ANRDetectorThread stopDetector called");
      // The loop sees this after notify wakes it and exits, logging the end message.
      mIsRunning = false;
      // A finished thread can't start again, so the next start gets a new one.
      mInstanceSingleton = null;
      notify();
    }

    public synchronized void setDelay(long pollingDelaySeconds) {
      mDelay = pollingDelaySeconds;
    }

    private void onDetectorError(Throwable e) {
      // Stopping first ends the loop and clears the singleton before the provider is told about
      // the error.
      stopDetector();
      mANRDetector.reportSoftError("ANRDetectorThread.onDetectorError", e);
    }

    public synchronized void sendCachedANRReports(ErrorReporter errorReporter) {
      Log.d(LOG_TAG, "ANRDetectorThread reporting cached reports");
      mErrorReporter = errorReporter;
      // Picked up at the top of the next loop pass, so the reports are prepared on the detector
      // thread, not the caller's.
      mSendCachedReports = true;
    }
  }
}
