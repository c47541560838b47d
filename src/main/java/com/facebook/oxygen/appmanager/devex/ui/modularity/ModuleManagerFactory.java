/*
 * Builds the module manager client handed out through dependency injection. get takes the
 * application context, the IPC exception handler, the content resolver and the UI handler from the
 * injection context and passes them to create, which only calls the ModeCallbackAdapter
 * constructor with them in the same order.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.sdk.app.appmanager.modules.client.ModeCallbackAdapter;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionModule;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModuleManagerFactory extends InjectionModule {

  public static final ModeCallbackAdapter get(InjectionContext injectionContext, Object context) {
    return create(
        ContextProviders.getApplicationContext(injectionContext),
        IpcExceptionModule.getHandler(injectionContext),
        SystemServiceModule.getContentResolver(injectionContext),
        ExecutorsModule.getUiHandler(injectionContext));
  }

  /**
   * Takes every dependency as an argument, so a caller holding these objects can build the client
   * without an injection context.
   */
  static ModeCallbackAdapter create(
      Context context,
      IpcExceptionHandler ids,
      ContentResolver contentResolver,
      Handler handler) {
    return new ModeCallbackAdapter(
        context, ids, contentResolver, handler);
  }
}
