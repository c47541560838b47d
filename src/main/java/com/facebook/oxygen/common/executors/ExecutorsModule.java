/*
 * Supplies the app's executors, handlers, loopers and handler thread to the injector. Each get*
 * method fetches a bound instance from InjectorRegistry by an id from the nested BindingIds table,
 * and each provide* method builds the instance for a binding, often by calling get* methods so
 * that one binding is built from another. Several providers keep one process-wide instance in a
 * volatile static field with its own lock object, and build it under that lock while a
 * PooledInjectionContext is held and then released in a finally block. The create* helpers do the
 * construction. The as* helpers only re-type an existing object, so the same default or clock
 * executor is also handed out as a plain Executor or ExecutorService.
 */
package com.facebook.oxygen.common.executors;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.executors.factory.NamedThreadFactory;
import com.facebook.oxygen.common.executors.factory.ThreadPriority;
import com.facebook.oxygen.common.executors.factory.ThreadPoolExecutorFactory;
import com.facebook.oxygen.common.executors.handler.HandlerListeningScheduledExecutor;
import com.facebook.oxygen.common.executors.mainthread.GuavaLogHandlerInstaller;
import com.facebook.oxygen.common.executors.mainthread.MainThreadChecker;
import com.facebook.oxygen.common.executors.mainthread.MainThreadCheckerImpl;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcerImpl;
import com.facebook.oxygen.common.executors.base.AbstractQueueExecutor;
import com.facebook.oxygen.common.executors.serial.SerialExecutor;
import com.facebook.oxygen.common.executors.serial.SerialListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorsModule extends InjectionModule {
  static {
    // Runs once, when the class is initialized, which happens before any static getter or provider
    // here can run, so the installer has been called before the first executor is built.
    GuavaLogHandlerInstaller.install();
  }

  /**
   * Every getter follows this shape: it passes the id and a null third argument, then casts the
   * result. A binding whose object has a different type fails with ClassCastException at this
   * cast, not later in the caller.
   */
  public static final ListeningScheduledExecutorService getClockExecutor(InjectionContext $i) {
    return (ListeningScheduledExecutorService) InjectorRegistry.getInstance(
        BindingIds.clockExecutor, $i, null);
  }

  public static final Handler getUiHandler(InjectionContext $i) {
    return (Handler) InjectorRegistry.getInstance(
        BindingIds.uiHandler, $i, null);
  }

  /**
   * Builds a new Handler on the uiLooper binding on every call. The handler's messages run on the
   * thread that owns that looper. unusedArg is ignored here, as in every provider in this class.
   */
  public static final Handler provideUiHandler(InjectionContext $i, Object unusedArg) {
    return createLooperHandler(getUiLooper($i));
  }

  public static final ListeningExecutorService getForegroundExecutor(InjectionContext $i) {
    return (ListeningExecutorService) InjectorRegistry.getInstance(
        BindingIds.foregroundExecutor, $i, null);
  }

  /**
   * Guards only foregroundExecutor. Each cached singleton below has its own lock, so unrelated
   * singletons do not contend on a single monitor.
   */
  private static final Object foregroundLock = new Object();

  /**
   * volatile so that a thread which reads a non-null value on the unlocked fast path also sees the
   * fully constructed executor.
   */
  private static volatile ListeningExecutorService foregroundExecutor = null;

  public static final ListeningExecutorService provideForegroundExecutor(InjectionContext $i,
      Object unusedArg) {

    // Fast path: once the field is set, callers return it without taking the lock.
    if (foregroundExecutor == null) {
      synchronized (foregroundLock) {
        // Inside the lock, the field's current value is passed to obtain, and the executor is
        // built only when obtain returns a context. When it returns null, the method returns
        // whatever the field holds, which may still be null.
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(foregroundExecutor, $i);
        if (ctx != null) {
          try {
            // The factory is resolved from the application injector rather than from $i itself, so
            // the process-wide pool is built from application-level bindings.
            foregroundExecutor = createForegroundExecutor(
                ThreadPoolExecutorFactory.getInstance($i.getApplicationInjector()));
          } finally {
            // Release is in finally, so the pooled context is returned even if the factory or
            // executor construction throws. The exception then propagates with the field still
            // null, and the next call tries again.
            ctx.release();
          }
        }
      }
    }

    return foregroundExecutor;
  }

  public static final Executor getSharedExecutor(InjectionContext $i) {
    return (Executor) InjectorRegistry.getInstance(
        BindingIds.sharedExecutor, $i, null);
  }

  public static final ExecutorService provideDefaultExecutorService(InjectionContext $i,
      Object unusedArg) {
    // Hands out the clock executor binding unchanged under the ExecutorService type; no new
    // executor is created.
    return asClockExecutorService(getClockExecutor($i));
  }

  /**
   * Shared thread pool executors
   */
  private static final Object backgroundLock = new Object();
  private static volatile ListeningExecutorService backgroundExecutor = null;

  public static final ListeningExecutorService provideBackgroundExecutor(InjectionContext $i,
      Object unusedArg) {
    // Same lazy, once-per-process pattern as the foreground executor. Only the lock, the field and
    // the create helper differ.
    if (backgroundExecutor == null) {
      synchronized (backgroundLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(backgroundExecutor, $i);
        if (ctx != null) {
          try {
            backgroundExecutor = createBackgroundExecutor(
                ThreadPoolExecutorFactory.getInstance($i.getApplicationInjector()));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return backgroundExecutor;
  }

  public static final ThreadPoolExecutor getThreadPool(InjectionContext $i) {
    return (ThreadPoolExecutor) InjectorRegistry.getInstance(
        BindingIds.threadPool, $i, null);
  }

  public static final Looper getUiLooper(InjectionContext $i) {
    return (Looper) InjectorRegistry.getInstance(
        BindingIds.uiLooper, $i, null);
  }

  public static final Executor provideExecutor(InjectionContext $i, Object unusedArg) {
    // Returns the object from the defaultExecutor binding, typed as Executor rather than wrapped.
    return asExecutor(getDefaultExecutor($i));
  }

  public static final Looper getNonUiLooper(InjectionContext $i) {
    return (Looper) InjectorRegistry.getInstance(
        BindingIds.nonUiLooper, $i, null);
  }

  public static final ThreadPoolExecutor provideSharedThreadPool(
      InjectionContext $i,
      Object unusedArg) {
    // sharedThreadPool and its lock are declared just below this method. Java allows a method body
    // to refer to a static field declared later in the class.
    if (sharedThreadPool == null) {
      synchronized (sharedThreadPoolLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(sharedThreadPool, $i);
        if (ctx != null) {
          try {
            // The raw pool comes from the factory's normal executor, named Shared. It is a
            // ThreadPoolExecutor, unlike the queue-wrapped foreground and background services.
            sharedThreadPool = createSharedThreadPool(
                ThreadPoolExecutorFactory.getInstance($i.getApplicationInjector()));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return sharedThreadPool;
  }

  private static final Object sharedThreadPoolLock = new Object();
  private static volatile ThreadPoolExecutor sharedThreadPool = null;

  public static final ThreadEnforcer provideExecutionSource(InjectionContext $i, Object unusedArg) {
    // Returns the ThreadEnforcerImpl instance re-typed as its ThreadEnforcer interface.
    return asExecutionSource(ThreadEnforcerImpl.getInstance($i));
  }

  public static final ListeningExecutorService getDefaultExecutor(InjectionContext $i) {
    return (ListeningExecutorService) InjectorRegistry.getInstance(
        BindingIds.defaultExecutor, $i, null);
  }

  public static final ListeningExecutorService provideDirectExecutor(InjectionContext $i,
      Object unusedArg) {
    // A new Guava direct executor on each call. Submitted tasks run synchronously on the
    // submitting thread, and shutting one instance down leaves the others untouched.
    return createDirectExecutor();
  }

  public static final SerialExecutor getSerialExecutor(InjectionContext $i) {
    return (SerialExecutor) InjectorRegistry.getInstance(
        BindingIds.serialExecutor, $i, null);
  }

  public static final ExecutorService provideBackgroundExecutorService(InjectionContext $i,
      Object unusedArg) {
    // The same object as the defaultExecutor binding, exposed under the ExecutorService type.
    return asExecutorService(getDefaultExecutor($i));
  }

  public static final Handler provideNonUiHandler(
      InjectionContext $i,
      Object unusedArg) {
    // Each call builds a new Handler on the nonUiLooper binding's looper, so its messages run on
    // that looper's thread instead of the UI thread.
    return createHandler(getNonUiLooper($i));
  }

  public static final ScheduledExecutorService provideHandlerScheduledExecutor(InjectionContext $i,
      Object unusedArg) {
    // Re-types the clock executor as ScheduledExecutorService, so scheduling calls go to the
    // handler-backed implementation.
    return asScheduledExecutor(getClockExecutor($i));
  }

  public static final Executor provideClockExecutorAsExecutor(InjectionContext $i,
      Object unusedArg) {
    // Re-types the clock executor as a plain Executor; the object is the same one that the
    // clockExecutor binding returns.
    return asClockExecutor(getClockExecutor($i));
  }

  private static final Object clockLock = new Object();
  /**
   * Cached handler-based scheduled executor built on the backgroundHandler binding, guarded by
   * clockLock.
   */
  private static volatile ListeningScheduledExecutorService handlerClockExecutor = null;

  public static final ListeningScheduledExecutorService provideClockHandlerExecutor(
      InjectionContext $i,
      Object unusedArg) {
    if (handlerClockExecutor == null) {
      synchronized (clockLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(handlerClockExecutor, $i);
        if (ctx != null) {
          try {
            // Both the clock and the background handler are resolved from the application
            // injector. The clock uses the two-argument getInstance overload, keyed by the
            // realtime-since-boot clock id.
            InjectionContext injector = $i.getApplicationInjector();
            // The executor takes the realtime clock and the handler from the backgroundHandler
            // binding; the UI-handler variant further down is built the same way.
            handlerClockExecutor = createClockExecutor(
                (Clock) InjectorRegistry.getInstance(
                    com.facebook.bindings.BindingIds.BindingKeys.REALTIME_SINCE_BOOT_CLOCK, injector),
                getBackgroundHandler(injector));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return handlerClockExecutor;
  }

  public static final SerialExecutor provideSerialExecutor(
      InjectionContext injector,
      Object unusedArg) {
    // Each call constructs a separate SerialExecutor over the same sharedExecutor binding. The
    // parameter is named injector here, but it is the same kind of InjectionContext as $i
    // elsewhere.
    return createSerialExecutor(getSharedExecutor(injector));
  }

  public static final SerialListeningExecutorService provideSerialExecutorService(
      InjectionContext $i,
      Object unusedArg) {
    // asSerialExecutorService returns its argument unchanged, so the serialExecutor binding's
    // object is itself the SerialListeningExecutorService.
    return asSerialExecutorService(getSerialExecutor($i));
  }

  public static final MainThreadChecker provideDispatchSource(InjectionContext $i, Object unusedArg) {
    // Returns the MainThreadCheckerImpl instance re-typed as its MainThreadChecker interface.
    return asDispatchSource(MainThreadCheckerImpl.getInstance($i));
  }

  public static final Handler getBackgroundHandler(InjectionContext $i) {
    return (Handler) InjectorRegistry.getInstance(
        BindingIds.backgroundHandler, $i, null);
  }

  public static final ListeningExecutorService provideDefaultExecutor(
      InjectionContext $i,
      Object unusedArg) {
    // Same lazy, locked pattern as above, cached in defaultExecutor under defaultExecutorLock.
    if (defaultExecutor == null) {
      synchronized (defaultExecutorLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(defaultExecutor, $i);
        if (ctx != null) {
          try {
            // Unlike the foreground and background executors, this one wraps whatever the
            // threadPool binding yields instead of asking the factory for a fresh pool.
            defaultExecutor = createDefaultExecutor(getThreadPool($i.getApplicationInjector()));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return defaultExecutor;
  }

  private static final Object executorLock = new Object();

  private static final Object defaultExecutorLock = new Object();
  private static volatile ListeningExecutorService defaultExecutor = null;

  public static final ExecutorService provideScheduledExecutor(
      InjectionContext $i,
      Object unusedArg) {
      // Returns the foreground executor binding re-typed as ExecutorService; nothing here adds
      // scheduling on top of it.
      return asListeningExecutorService(getForegroundExecutor($i));
  }

  public static final Looper provideNonUiLooper(InjectionContext $i, Object unusedArg) {
    // HandlerThread.getLooper waits until a started thread has prepared its looper. When the
    // thread comes from createNonUiHandlerThread, it is already started, so a looper is returned.
    return getThreadLooper(getNonUiHandlerThread($i));
  }

  public static final SerialListeningExecutorService getExecutorService(InjectionContext $i) {
    return (SerialListeningExecutorService) InjectorRegistry.getInstance(
        BindingIds.serialExecutorService, $i, null);
  }

  public static final HandlerThread getNonUiHandlerThread(InjectionContext $i) {
    return (HandlerThread) InjectorRegistry.getInstance(
        BindingIds.nonUiHandlerThread, $i, null);
  }

  public static final Looper provideMainLooper(InjectionContext $i, Object unusedArg) {
    // Always the process main looper, taken from Looper.getMainLooper; no looper is created.
    return createMainLooper();
  }


  private static final Object threadLock = new Object();
  private static volatile HandlerThread nonUiHandlerThread = null;

  public static final HandlerThread provideNonUiHandlerThread(InjectionContext $i, Object unusedArg) {
    // Same once-per-process pattern, guarded by threadLock, so at most one non-UI HandlerThread is
    // started through this provider.
    if (nonUiHandlerThread == null) {
      synchronized (threadLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(nonUiHandlerThread, $i);
        if (ctx != null) {
          try {
            $i.getApplicationInjector();
            // The thread is started inside the helper before it is stored in the field, so any
            // caller that sees a non-null value gets a thread that is already started.
            nonUiHandlerThread = createNonUiHandlerThread();
          } finally {
            ctx.release();
          }
        }
      }
    }

    return nonUiHandlerThread;
  }

  private static final Object looperClockLock = new Object();
  private static volatile ListeningScheduledExecutorService looperClockExecutor = null;

  public static final ListeningScheduledExecutorService provideLooperClockExecutor(
      InjectionContext $i, Object unusedArg) {
    // Built like the background-handler clock executor, but it posts through the uiHandler
    // binding, so its tasks run on the UI looper's thread.
    if (looperClockExecutor == null) {
      synchronized (looperClockLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(looperClockExecutor, $i);
        if (ctx != null) {
          try {
            InjectionContext injector = $i.getApplicationInjector();
            // Clock and handler both come from the application injector, so the cached executor
            // does not hold the caller's context.
            looperClockExecutor =
                createHandlerClockExecutor(
                    (Clock) InjectorRegistry.getInstance(
                        com.facebook.bindings.BindingIds.BindingKeys.REALTIME_SINCE_BOOT_CLOCK,
                        injector),
                    getUiHandler(injector));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return looperClockExecutor;
  }

  public static final ScheduledExecutorService provideSingleThreadScheduledExecutor(
      InjectionContext $i, Object unusedArg) {
    // Each call creates a new single-thread scheduled executor. It is not cached, unlike the
    // shared scheduled executor below, so each caller owns its instance and its thread.
    return createSingleThreadScheduledExecutor();
  }

  private static final Object scheduledLock = new Object();
  private static volatile ScheduledExecutorService sharedScheduledExecutor;

  public static final ScheduledExecutorService provideSharedScheduledExecutor(InjectionContext $i,
      Object unusedArg) {
    if (sharedScheduledExecutor == null) {
      synchronized (scheduledLock) {
        PooledInjectionContext ctx =
            PooledInjectionContext.obtain(sharedScheduledExecutor, $i);
        if (ctx != null) {
          try {
            // Cached for the process; the factory's scheduled executor is created under the name
            // Shared.
            sharedScheduledExecutor =
                createSharedScheduledExecutor(
                    ThreadPoolExecutorFactory.getInstance($i.getApplicationInjector()));
          } finally {
            ctx.release();
          }
        }
      }
    }

    return sharedScheduledExecutor;
  }

  static Looper createMainLooper() {
    // Delegates to Looper.getMainLooper, which returns the same main looper for the whole process.
    return Looper.getMainLooper();
  }

  static Handler createHandler(Looper looper) {
    return new Handler(looper);
  }

  static ListeningScheduledExecutorService createClockExecutor(
      Clock clock,
      Handler main) {
    return new HandlerListeningScheduledExecutor(clock, main);
  }

  static HandlerThread createNonUiHandlerThread() {
    // The thread is named non-ui-handler, which makes it identifiable in thread dumps.
    HandlerThread handlerThread = new HandlerThread("non-ui-handler");
    // Must run before getLooper is used: HandlerThread.getLooper returns null for a thread that
    // was never started.
    handlerThread.start();
    return handlerThread;
  }

  static Looper getThreadLooper(final HandlerThread handlerThread) {
    return handlerThread.getLooper();
  }

  static Handler createLooperHandler(final Looper uiLooper) {
    // Identical to createHandler. The separate helper only exists so the UI and non-UI handler
    // providers each call their own method.
    return new Handler(uiLooper);
  }

  static ListeningScheduledExecutorService createHandlerClockExecutor(
      Clock clock,
      Handler main) {
    // Same construction as createClockExecutor; the two helpers differ only in which provider
    // calls them.
    return new HandlerListeningScheduledExecutor(clock, main);
  }

  /** Helpers for creating default versions of various types of {@link Executor}s */
  static ThreadPoolExecutor createSharedThreadPool(ThreadPoolExecutorFactory threadPoolExecutorFactory) {
    // Uses the factory's normal pool under the name Shared; this is the pool cached in
    // sharedThreadPool.
    return threadPoolExecutorFactory.newNormalExecutor("Shared");
  }

  static ScheduledExecutorService createSharedScheduledExecutor(
      ThreadPoolExecutorFactory threadPoolExecutorFactory) {
    return threadPoolExecutorFactory.newScheduledExecutor("Shared");
  }

  /**
   * Wraps the given pool under the name DefaultExecutor and passes the fixed arguments 8 and 256.
   * The background and foreground variants instead take their second argument from the factory's
   * pool sizes and pass 256 as well.
   */
  static ListeningExecutorService createDefaultExecutor(ThreadPoolExecutor arg) {
    return AbstractQueueExecutor.create(
        "DefaultExecutor",
        8,
        256,
        arg);
  }

  static SerialExecutor createSerialExecutor(Executor serialExecutor) {
    return new SerialExecutor(serialExecutor);
  }

  static ListeningExecutorService createBackgroundExecutor(
      ThreadPoolExecutorFactory threadPoolExecutorFactory) {
    // The factory supplies both the size argument and a new background pool named Shared, so each
    // call yields a separate underlying pool.
    return AbstractQueueExecutor.create(
        "BackgroundExecutor",
        threadPoolExecutorFactory.getBackgroundPoolSize(),
        256,
        threadPoolExecutorFactory.newBackgroundExecutor("Shared"));
  }

  static ListeningExecutorService createForegroundExecutor(
      ThreadPoolExecutorFactory threadPoolExecutorFactory) {
    // Mirrors the background variant, but uses the foreground pool size and the factory's
    // foreground executor.
    return AbstractQueueExecutor.create(
        "ForegroundExecutor",
        threadPoolExecutorFactory.getForegroundPoolSize(),
        256,
        threadPoolExecutorFactory.newForegroundExecutor("Shared"));
  }

  static ListeningExecutorService createDirectExecutor() {
    return MoreExecutors.newDirectExecutorService();
  }

  static ScheduledExecutorService createSingleThreadScheduledExecutor() {
    // NORMAL priority; the factory receives SingleScheduled as the thread name. Each executor
    // keeps one worker thread until it is shut down.
    return Executors.newSingleThreadScheduledExecutor(
        new NamedThreadFactory("SingleScheduled", ThreadPriority.NORMAL));
  }

  /**
   * This and every as* helper below returns its argument unchanged. Each only widens the static
   * type, so one instance can be bound under another interface.
   */
  static SerialListeningExecutorService asSerialExecutorService(SerialExecutor serialExecutor) {
    return serialExecutor;
  }

  static MainThreadChecker asDispatchSource(MainThreadCheckerImpl handler) {
    return handler;
  }

  static ThreadEnforcer asExecutionSource(ThreadEnforcerImpl handler) {
    return handler;
  }

  static Executor asExecutor(ListeningExecutorService defaultExecutor) {
    return defaultExecutor;
  }

  static Executor asClockExecutor(ListeningScheduledExecutorService defaultExecutor) {
    return defaultExecutor;
  }

  static ExecutorService asExecutorService(ListeningExecutorService defaultExecutor) {
    return defaultExecutor;
  }

  static ExecutorService asClockExecutorService(ListeningScheduledExecutorService defaultExecutor) {
    return defaultExecutor;
  }

  static ExecutorService asListeningExecutorService(ListeningExecutorService defaultExecutor) {
    return defaultExecutor;
  }

  static ScheduledExecutorService asScheduledExecutor(
      ListeningScheduledExecutorService defaultExecutor) {
    return defaultExecutor;
  }

  /**
   * Ids mirrored from BindingKeys. Several entries are aliases of the same int: sharedExecutor,
   * EXECUTOR and jobExecutorKey all equal BindingKeys.EXECUTOR, HANDLER equals uiHandler, and
   * bindingO equals foregroundExecutor. A lookup through any alias therefore passes the same id to
   * InjectorRegistry.
   */
  public static final class BindingIds {
    public static final int bindingA = com.facebook.bindings.BindingIds.BindingKeys.bindingA;
    public static final int bindingB = com.facebook.bindings.BindingIds.BindingKeys.bindingB;
    public static final int bindingC = com.facebook.bindings.BindingIds.BindingKeys.bindingC;
    public static final int bindingD = com.facebook.bindings.BindingIds.BindingKeys.bindingD;
    public static final int uiHandler = com.facebook.bindings.BindingIds.BindingKeys.uiHandler;
    public static final int bindingF = com.facebook.bindings.BindingIds.BindingKeys.bindingF;
    public static final int bindingG = com.facebook.bindings.BindingIds.BindingKeys.bindingG;
    public static final int bindingH = com.facebook.bindings.BindingIds.BindingKeys.bindingH;
    public static final int foregroundExecutor =
        com.facebook.bindings.BindingIds.BindingKeys.foregroundExecutor;
    public static final int bindingJ = com.facebook.bindings.BindingIds.BindingKeys.bindingJ;
    public static final int backgroundHandler =
        com.facebook.bindings.BindingIds.BindingKeys.backgroundHandler;
    public static final int bindingL = com.facebook.bindings.BindingIds.BindingKeys.bindingL;
    public static final int nonUiHandlerThread =
        com.facebook.bindings.BindingIds.BindingKeys.nonUiHandlerThread;
    public static final int serialExecutorService =
        com.facebook.bindings.BindingIds.BindingKeys.serialExecutorService;
    public static final int defaultExecutor =
        com.facebook.bindings.BindingIds.BindingKeys.defaultExecutor;
    /**
     * sharedExecutor is defined by BindingKeys.EXECUTOR, not a key of its own name.
     * getSharedExecutor, and through it provideSerialExecutor, read that binding.
     */
    public static final int sharedExecutor =
        com.facebook.bindings.BindingIds.BindingKeys.EXECUTOR;
    public static final int bindingQ = com.facebook.bindings.BindingIds.BindingKeys.bindingQ;
    public static final int bindingR = com.facebook.bindings.BindingIds.BindingKeys.bindingR;
    public static final int bindingS = com.facebook.bindings.BindingIds.BindingKeys.bindingS;
    public static final int bindingT = com.facebook.bindings.BindingIds.BindingKeys.bindingT;
    public static final int bindingU = com.facebook.bindings.BindingIds.BindingKeys.bindingU;
    public static final int bindingV = com.facebook.bindings.BindingIds.BindingKeys.bindingV;
    public static final int bindingW = com.facebook.bindings.BindingIds.BindingKeys.bindingW;
    public static final int serialExecutor =
        com.facebook.bindings.BindingIds.BindingKeys.serialExecutor;
    public static final int clockExecutor =
        com.facebook.bindings.BindingIds.BindingKeys.clockExecutor;
    public static final int bindingZ = com.facebook.bindings.BindingIds.BindingKeys.bindingZ;
    public static final int bindingAa = com.facebook.bindings.BindingIds.BindingKeys.bindingAa;
    public static final int bindingBb = com.facebook.bindings.BindingIds.BindingKeys.bindingBb;
    public static final int bindingCc = com.facebook.bindings.BindingIds.BindingKeys.bindingCc;
    public static final int nonUiLooper = com.facebook.bindings.BindingIds.BindingKeys.nonUiLooper;
    public static final int threadPool = com.facebook.bindings.BindingIds.BindingKeys.threadPool;
    public static final int uiLooper = com.facebook.bindings.BindingIds.BindingKeys.uiLooper;
    public static final int bindingGg = com.facebook.bindings.BindingIds.BindingKeys.bindingGg;
    public static final int bindingHh = com.facebook.bindings.BindingIds.BindingKeys.bindingHh;
    public static final int bindingIi = com.facebook.bindings.BindingIds.BindingKeys.bindingIi;
    public static final int bindingJj = com.facebook.bindings.BindingIds.BindingKeys.bindingJj;
    public static final int bindingKk = com.facebook.bindings.BindingIds.BindingKeys.bindingKk;
    public static final int bindingLl = com.facebook.bindings.BindingIds.BindingKeys.bindingLl;
    public static final int bindingMm = com.facebook.bindings.BindingIds.BindingKeys.bindingMm;
    public static final int bindingO = com.facebook.bindings.BindingIds.BindingKeys.foregroundExecutor;
    public static final int HANDLER = com.facebook.bindings.BindingIds.BindingKeys.uiHandler;
    public static final int EXECUTOR = com.facebook.bindings.BindingIds.BindingKeys.EXECUTOR;
    /**
     * executorServiceId maps to the BACKGROUND_EXECUTOR key. The backgroundExecutor cache above is
     * not tied to any id in this table.
     */
    public static final int executorServiceId =
        com.facebook.bindings.BindingIds.BindingKeys.BACKGROUND_EXECUTOR;
    public static final int jobExecutorKey = com.facebook.bindings.BindingIds.BindingKeys.EXECUTOR;
    public static final int notificationExecutorKey =
        com.facebook.bindings.BindingIds.BindingKeys.UI_EXECUTOR;
    public static final int THREAD_POOL_EXECUTOR_FACTORY =
        com.facebook.bindings.BindingIds.BindingKeys.THREAD_POOL_EXECUTOR_FACTORY;
    public static final int MAIN_THREAD_CHECKER_IMPL =
        com.facebook.bindings.BindingIds.BindingKeys.MAIN_THREAD_CHECKER_IMPL;
    public static final int THREAD_ENFORCER_IMPL =
        com.facebook.bindings.BindingIds.BindingKeys.THREAD_ENFORCER_IMPL;
  }
}
