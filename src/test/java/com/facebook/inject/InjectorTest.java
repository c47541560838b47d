/*
 * Robolectric tests of the injector's contract. Creating a ServiceLocator registers it for the
 * application and gives each activity its own cached scope. Singletons are built once, against the
 * application injector. A lazy keeps its first value while a provider builds anew, and a failed
 * build leaves the caller's scope in place. Set bindings gather every contribution, and binding
 * key numbers are distinct. Most tests build their own locator through appInjector or injectorOf,
 * so that locator's modules decide which keys a test can resolve.
 */
package com.facebook.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InjectorTest {
  private Application app;
  private Activity activity;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(Activity.class).get();
  }

  /**
   * A locator with AppRootModule only, which must bind the scope contexts, initGate and
   * INIT_ORCHESTRATOR for the tests that use this helper.
   */
  private ServiceLocator appInjector() {
    return ServiceLocator.create(app, ImmutableList.<Module>of(new AppRootModule()));
  }

  /**
   * A locator from one module, usually a lambda over the binder, so a test binds only the keys it
   * needs.
   */
  private ServiceLocator injectorOf(Module module) {
    return ServiceLocator.create(app, ImmutableList.of(module));
  }

  @Test
  public void rootModuleBindsTheContextsOfAScope() {
    ServiceLocator locator = appInjector();
    // The activity's scope comes from the static lookup; the repeated lookup below must return the
    // same instance, so scopes are kept per activity.
    InjectionContext scope = ServiceLocator.get(activity);

    assertSame(activity, ContextProviders.getActivityContext(scope));
    assertSame(app, ContextProviders.getApplicationContext(scope));
    assertSame(scope, ServiceLocator.get(activity));
    // Creating the locator registered it for the application, so a lookup on the app returns it.
    assertSame(locator, ServiceLocator.get(app));
  }

  @Test
  public void singletonIsBuiltOnceWithTheApplicationInjector() {
    ServiceLocator locator = appInjector();
    // Asked through the activity, the singleton must be the very instance the locator's provider
    // hands out.
    InitGate gate = InjectorRegistry.getInstance(BindingKeys.initGate, activity);
    assertSame(gate, InjectorRegistry.<InitGate>getProvider(BindingKeys.initGate, locator).get());

    AtomicInteger builds = new AtomicInteger();
    // A fresh locator whose only binding is a CLOCK singleton that counts its builds and returns
    // the injector it was given, so the result shows which injector built it.
    locator = injectorOf(b -> b.bindSingleton(BindingKeys.CLOCK, (injector, ctx) -> {
      builds.incrementAndGet();
      return injector;
    }));
    // The activity lookup goes through the newest locator for the app, as the provider comparison
    // that follows requires.
    Object built = InjectorRegistry.getInstance(BindingKeys.CLOCK, activity);
    assertSame(built, InjectorRegistry.getProvider(BindingKeys.CLOCK, locator).get());
    assertEquals(1, builds.get());
    // The factory got the application injector even though the first lookup came through the
    // activity scope.
    assertSame(locator.getApplicationInjector(), built);
  }

  @Test
  public void lazyIsBuiltOnFirstGetAndKept() {
    ServiceLocator locator = appInjector();
    Lazy<InitOrchestrator> lazy = InjectorRegistry.getLazy(BindingKeys.INIT_ORCHESTRATOR, locator);
    Provider<InitOrchestrator> provider =
        InjectorRegistry.getProvider(BindingKeys.INIT_ORCHESTRATOR, locator);

    // The lazy stores its first value; the provider builds a new InitOrchestrator on each get, so
    // that key is not a singleton here.
    assertSame(lazy.get(), lazy.get());
    assertNotSame(provider.get(), provider.get());
  }

  @Test
  public void scopeIsRestoredAfterAThrow() {
    // The factory always throws, so every build of INIT_GATE fails.
    ServiceLocator locator = injectorOf(b -> b.bindSingleton(BindingKeys.INIT_GATE, (i, c) -> {
      throw new IllegalStateException("no gate");
    }));
    // Entering the activity scope first lets the test check that this scope is the current one
    // again after the failure.
    InjectorRegistry.enterScope(activity);
    try {
      // A null context resolves through the current scope, which is the activity's.
      assertThrows(IllegalStateException.class,
          () -> InjectorRegistry.getInstance(BindingKeys.INIT_GATE, null));
      // The failed singleton build left the application scope it had entered.
      assertSame(activity, locator.getContext());
      assertSame(ServiceLocator.get(activity), InjectorRegistry.toInjector(null));
    } finally {
      // Exiting in finally keeps a failed assertion from leaving the activity scope current.
      InjectorRegistry.exitScope();
    }
    // Once no scope is entered, the context and the injector for null fall back to the application
    // and the locator.
    assertSame(app, locator.getContext());
    assertSame(locator, InjectorRegistry.toInjector(null));
  }

  @Test
  public void setCollectsEveryContribution() {
    // Two contributions to one set key, and a declared set with no contributions at all.
    ServiceLocator locator = injectorOf(b -> {
      b.bindToSet(BindingKeys.BOOT_LISTENERS_ID, (injector, ctx) -> "first");
      b.bindToSet(BindingKeys.BOOT_LISTENERS_ID, (injector, ctx) -> "second");
      b.declareSet(BindingKeys.ACTIVITY_LISTENERS);
    });
    assertEquals(ImmutableSet.of("first", "second"),
        InjectorRegistry.getSet(BindingKeys.BOOT_LISTENERS_ID, locator));
    // A declared set with nothing in it resolves to an empty set.
    assertTrue(InjectorRegistry.getSet(BindingKeys.ACTIVITY_LISTENERS, locator).isEmpty());
  }

  @Test
  public void everyKeyHasItsOwnNumber() throws Exception {
    Set<Integer> numbers = new HashSet<>();
    // getFields lists the public fields, and getInt(null) reads each one as a static int.
    for (Field key : BindingKeys.class.getFields()) {
      // Set.add returns false on a repeated number, and the field's name becomes the failure
      // message.
      assertTrue(key.getName(), numbers.add(key.getInt(null)));
    }
  }

  @Test
  public void unknownKeyFailsWithItsName() {
    // A module that binds nothing, so every key is unknown.
    ServiceLocator locator = injectorOf(b -> { });
    ProvisioningException e = assertThrows(ProvisioningException.class,
        () -> InjectorRegistry.getProvider(BindingKeys.INIT_ORCHESTRATOR, locator).get());
    // The message must hold the key's field name, not only its number.
    assertTrue(e.getMessage(), e.getMessage().contains("INIT_ORCHESTRATOR"));
  }
}
