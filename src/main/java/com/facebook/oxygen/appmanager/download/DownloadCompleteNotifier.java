/*
 * Bridges completion callbacks from the two download APIs into this package.
 * CatalystDownloadListener and AndroidDownloadListener receive raw ids and map them into the
 * shared id space with DownloadIds. They then call dispatchComplete, which passes the mapped id to
 * DownloadCallbackWorker.enqueueCallback, so the completion is processed later on the job queue.
 */
package com.facebook.oxygen.appmanager.download;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

/**
 * Notifies about download completion events.
 */
public class DownloadCompleteNotifier {
  /**
   * The provider is resolved on each dispatch.
   */
  private final com.facebook.inject.Provider<DownloadCallbackWorker> callbackWorker;

  public static final DownloadCompleteNotifier create(
      final InjectionContext injectorLike, Object value) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new DownloadCompleteNotifier(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadCompleteNotifier(
      final InjectionContext injectorLike) {
    callbackWorker =
        InjectorRegistry.getProvider(BindingKeys.DOWNLOAD_CALLBACK_WORKER, injectionScope);
    injectionScope = new InjectionContext(0, injectorLike);
  }

  /**
   * Expects an id that DownloadIds has already mapped; both nested listeners do that mapping
   * before calling here.
   */
  void dispatchComplete(long downloadId) {
    callbackWorker.get().enqueueCallback(downloadId);
  }

  private com.facebook.inject.InjectionContext injectionScope;

  /**
   * Adapter for the Catalyst API's completion callback; it holds the notifier through a provider,
   * as the outer class holds its worker.
   */
  public static final class CatalystDownloadListener
      implements com.facebook.oxygen.appmanager.download.api.catalyst.DownloadCompleteListener {
    private final com.facebook.inject.Provider<DownloadCompleteNotifier> notifier;

    public static final CatalystDownloadListener create(
        final InjectionContext injectorLike, Object value) {
      try {
        InjectorRegistry.enterScope(injectorLike);
        return new CatalystDownloadListener(injectorLike);
      } finally {
        InjectorRegistry.exitScope();
      }
    }

    public CatalystDownloadListener(
        final InjectionContext injectorLike) {
      notifier =
          InjectorRegistry.getProvider(BindingKeys.DOWNLOAD_COMPLETE_NOTIFIER, injectionScope);
      injectionScope = new InjectionContext(0, injectorLike);
    }

    @Override
    public void onDownloadComplete(long downloadId) {
      // A raw Catalyst id such as 4 becomes -101 - 4 = -105, which keeps it below the Android
      // range; an input that is already negative is returned unchanged.
      long ourId = DownloadIds.toCatalystId(downloadId);
      notifier.get().dispatchComplete(ourId);
    }

    private com.facebook.inject.InjectionContext injectionScope;
  }

  public static final class AndroidDownloadListener
      implements com.facebook.oxygen.appmanager.download.api.android.DownloadCompleteListener {
    private final com.facebook.inject.Provider<DownloadCompleteNotifier> notifier;

    public static final AndroidDownloadListener create(
        final InjectionContext injectorLike, Object value) {
      try {
        InjectorRegistry.enterScope(injectorLike);
        return new AndroidDownloadListener(injectorLike);
      } finally {
        InjectorRegistry.exitScope();
      }
    }

    public AndroidDownloadListener(
        final InjectionContext injectorLike) {
      notifier =
          InjectorRegistry.getProvider(BindingKeys.DOWNLOAD_COMPLETE_NOTIFIER, injectionScope);
      injectionScope = new InjectionContext(0, injectorLike);
    }

    @Override
    public void onDownloadComplete(long downloadId) {
      // Android ids are non-negative and pass through unchanged, so 7 stays 7.
      long ourId = DownloadIds.toAndroidId(downloadId);
      notifier.get().dispatchComplete(ourId);
    }

    private com.facebook.inject.InjectionContext injectionScope;
  }

}
