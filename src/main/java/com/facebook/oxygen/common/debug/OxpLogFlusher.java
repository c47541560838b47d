/*
 * Installs the injected OxpLogImpl as the debug logger's implementation when run as an
 * initializer. getInstance enters the given injector scope only while constructing, and exits it
 * in finally even if the constructor throws.
 */
package com.facebook.oxygen.common.debug;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.Initializer;

public class OxpLogFlusher implements Initializer {
  private final Provider<OxpLogImpl> oxpLog;

  private InjectionContext scope;
    
    public static final OxpLogFlusher getInstance(InjectionContext $ic, Object omv) {
        try {
            InjectorRegistry.enterScope($ic);
            return new OxpLogFlusher($ic);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public OxpLogFlusher(InjectionContext $ic) {
        this.oxpLog = InjectorRegistry.getProvider(BindingIds.BindingKeys.OXP_LOG, scope);
        this.scope = new InjectionContext(0, $ic);
    }
  
  @Override
  public void run() {
        // The logger is obtained from its provider here, at run time, rather than in the
        // constructor.
        DebugLogger.setLoggerImpl(this.oxpLog.get());
  }
}
