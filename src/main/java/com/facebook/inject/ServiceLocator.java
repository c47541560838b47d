package com.facebook.inject;

import android.app.Application;
import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root injector of the process: the binding table of its modules, the application Context and
 * the scope each thread is in. create builds it; get finds the injector of a Context.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ServiceLocator extends BaseInjector {
  private static volatile ServiceLocator instance;

  final Context applicationContext;
  private final BindingTable bindings = new BindingTable();
  private final ScopeOwner owner = new ScopeOwner(this);
  private final Map<Class<? extends Annotation>, Bindable> bindables =
      new HashMap<Class<? extends Annotation>, Bindable>();
  private final InjectionContext applicationInjector;

  public ServiceLocator(final Context applicationContext, final List<? extends Module> modules) {
    this.applicationContext = applicationContext;
    ScopedBinding applicationScope = new ScopedBinding(this);
    bindables.put(DeprecatedBinding.class, applicationScope);
    bindables.put(InjectionScope.class, new InjectorScopes(this));
    applicationInjector = new DelegatingProvider(this, applicationScope);
    for (Module module : modules) {
      module.configure(bindings);
    }
  }

  /** Builds the injector of the application from the root modules of its process. */
  public static ServiceLocator create(final Application application, final List<Module> modules) {
    ServiceLocator locator = new ServiceLocator(application, modules);
    instance = locator;
    return locator;
  }

  /**
   * The injector for a Context: the root injector for the application, otherwise the scope of
   * that Context (activity, service ...).
   */
  public static InjectionContext get(final Context context) {
    ServiceLocator locator = getRoot();
    if (context == null || context.getApplicationContext() == context
        || context == locator.applicationContext) {
      return locator;
    }
    InjectorScopes scopes = locator.getBinding(InjectionScope.class);
    return scopes.getScope(context);
  }

  /** The instance bound to the key, looked up through the given context. */
  public static <T> T getInstance(final int slot, final int key, final Object context) {
    return InjectorRegistry.getInstance(key, context);
  }

  public static Context getApplicationContext() {
    ServiceLocator locator = instance;
    return locator != null ? locator.applicationContext : null;
  }

  static ServiceLocator getRoot() {
    ServiceLocator locator = instance;
    if (locator == null) {
      throw new ProvisioningException("The application's injector has not been created yet");
    }
    return locator;
  }

  @Override
  public InjectionContext getScope() {
    return this;
  }

  @Override
  public Factory getFactory() {
    return bindings;
  }

  @Override
  public InjectionContext asInjector() {
    return this;
  }

  @Override
  public ScopedObject getScopedObject() {
    return owner.scopes.get();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <B extends Bindable> B getBinding(final Class<? extends Annotation> bindingAnnotation) {
    return (B) bindables.get(bindingAnnotation);
  }

  @Override
  public InjectionContext getApplicationInjector() {
    return applicationInjector;
  }

  @Override
  public InjectionContext getScopedInjector() {
    return getScopedObject().getInjector();
  }
}
