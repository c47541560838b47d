/*
 * Writes a diagnostic dump labelled http-method: the URLs of the basic and zero-aware endpoints,
 * followed by the class name of every registered error listener and success listener. It resolves
 * the same binding keys that ApiMethodCallerImpl uses, so the dump shows the endpoints and
 * listeners that requests go through. Each list is indented two steps beneath its heading, the
 * whole dump is indented two steps, and every increaseIndent is matched by a decreaseIndent, so
 * the stream's indentation ends where it started.
 */
package com.facebook.preloads.platform.support.http.method;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

import java.util.Set;

public class MethodDebugDumper implements Dumpable {
    private final Provider<EndpointProvider> basicEndpointProvider;
    private final Set<ErrorListener> errorListeners;
    private InjectionContext injectionContext;
    private final Set<SuccessListener> successListeners;
    private final Provider<EndpointProvider> zeroAwareEndpointProvider;

    /**
     * Builds a new instance inside the injector's scope; exitScope runs even if construction
     * throws.
     */
    public static final MethodDebugDumper createInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new MethodDebugDumper(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public MethodDebugDumper(InjectionContext injector) {
        this.basicEndpointProvider = InjectorRegistry.getProvider(BindingKeys.basicEndpointId, this.injectionContext);
        this.zeroAwareEndpointProvider = InjectorRegistry.getProvider(BindingKeys.zeroAwareEndpointId, this.injectionContext);
        this.errorListeners = (Set) InjectorRegistry.getSet(BindingKeys.errorListenersId, this.injectionContext);
        this.successListeners = (Set) InjectorRegistry.getSet(BindingKeys.successListenersId, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injector);
    }

    @Override // com.facebook.oxygen.common.diagnostics.api.Dumpable
    public String getLabel() {
        return "http-method";
    }

    @Override // com.facebook.oxygen.common.diagnostics.api.Dumpable
    public void dump(IndentingPrintStream indentingPrintStream) {
        indentingPrintStream.increaseIndent(2);
        indentingPrintStream.println("basic endpoint: " + this.basicEndpointProvider.get().getEndpoint());
        indentingPrintStream.println("zero aware endpoint: " + this.zeroAwareEndpointProvider.get().getEndpoint());
        indentingPrintStream.println("error listeners: ");
        indentingPrintStream.increaseIndent(2);
        for (ErrorListener errorListener : this.errorListeners) {
            indentingPrintStream.println(errorListener.getClass().getName());
        }
        indentingPrintStream.decreaseIndent(2);
        indentingPrintStream.println("success listeners: ");
        indentingPrintStream.increaseIndent(2);
        for (SuccessListener successListener : this.successListeners) {
            indentingPrintStream.println(successListener.getClass().getName());
        }
        indentingPrintStream.decreaseIndent(2);
        indentingPrintStream.decreaseIndent(2);
    }
}
