/*
 * Static providers that turn an InjectionContext into an Android Context, either the injector's
 * own context or one looked up by binding id in InjectorRegistry. The scope, device-info and
 * scope-info providers always throw the error from assertUnreachable. provideRootContext ignores
 * the scope and fails if no application context has been set on ServiceLocator yet.
 * ContextResources names the binding ids used as registry keys.
 */
package com.facebook.inject;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Assertions;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.marker.Marker;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ContextProviders extends InjectionModule {

  public static final InjectionContext asScope(final InjectionContext scope) {
    return scope;
  }

  public static final Context provideContextFromScope(
    final InjectionContext scope, final Object ignored) {
      // asScope returns its argument unchanged, so this equals getContextFromScope(scope), and the
      // second argument is ignored.
      return getContextFromScope(asScope(scope));
  }

  public static final InjectionContext provideScope(
    final InjectionContext ignoredScope,
    final Object ignored) {
    return throwUnsupportedInfo();
  }

  static InjectionContext throwUnsupportedInfo() {
    throw Assertions.assertUnreachable();
  }

  static Marker throwUnsupportedDeviceInfo() {
    throw Assertions.assertUnreachable();
  }

  public static final Marker provideDeviceInfo(
      final InjectionContext ignoredScope,
      final Object ignored) {
    return throwUnsupportedDeviceInfo();
  }

  public static final Context getActivityContext(final InjectionContext scope) {
    // Looks up secondResourceId (BindingKeys.CONTEXT) for this scope and casts the result, so a
    // non-Context binding throws ClassCastException.
    return (Context) InjectorRegistry.getInstance(ContextResources.secondResourceId, scope, null);
  }

  public static final Context getApplicationContext(final InjectionContext scope) {
    // Same lookup as getActivityContext, but keyed by firstResourceId.
    return (Context) InjectorRegistry.getInstance(ContextResources.firstResourceId, scope, null);
  }

  public static Context getContextFromScope(final InjectionContext scope) {
    return resolveContext(scope);
  }

  private static Context resolveContext(final InjectionContext scope) {
    // The context comes from the scope's injector, and a null one throws a RuntimeException with
    // no message.
    Context c = scope.getInjector().getContext();
    if (c == null) {
	    throw new RuntimeException();
    }
    // A non-application context is rejected when the debug flag is enabled
    if (c != c.getApplicationContext()) {
      // Debug flag byte 1 turns on the strict check. With it off, an activity context is returned
      // unchanged, and an application context always passes because it is identical to itself.
      if (DebugFlags.getInstance().isEnabled((byte) 1)) {
        throw new ProvisioningException(
            "Should not call getContext in singleton creation. Can lead to memory leaks.");
      }
    }
    return c;
  }

  static Context throwNoApplicationContext() {
    // Returns the locator's static application context, or fails with the message below while it
    // is still null.
    return Assertions.assertNotNull(ServiceLocator.getApplicationContext(),
            "Can't inject an Application Context when the application hasn't been set on the injector yet!");
  }

  public static final Marker provideScopeInfo(
    final InjectionContext ignoredScope,
    final Object ignored) {
    return throwUnsupportedScope();
  }

  static Marker throwUnsupportedScope() {
    throw Assertions.assertUnreachable();
  }

  public static final Context provideRootContext(
      final InjectionContext scope,
          final Object ignored) {
      // Both arguments are ignored, and the result never depends on the scope.
      return throwNoApplicationContext();
   }

  /**
   * Only the first two ids are read in this class, by getApplicationContext and
   * getActivityContext.
   */
  public static final class ContextResources {
	  public static final int firstResourceId = BindingIds.BindingKeys.CONTEXT_PROVIDER_ID;

	  public static final int secondResourceId = BindingIds.BindingKeys.CONTEXT;

	  public static final int thirdResourceId = BindingIds.BindingKeys.THIRD_RESOURCE_ID;

	  public static final int fourthResourceId = BindingIds.BindingKeys.FOURTH_RESOURCE_ID;

	  public static final int fifthResourceId = BindingIds.BindingKeys.FIFTH_RESOURCE_ID;

	  public static final int sixthResourceId = BindingIds.BindingKeys.SIXTH_RESOURCE_ID;

	  public static final int seventhResourceId = BindingIds.BindingKeys.SEVENTH_RESOURCE_ID;

	  public static final int eighthResourceId = BindingIds.BindingKeys.EIGHTH_RESOURCE_ID;

	  public static final int ninthResourceId = BindingIds.BindingKeys.NINTH_RESOURCE_ID;

  }
}
