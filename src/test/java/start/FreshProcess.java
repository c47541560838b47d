package start;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps one class loader for many tests, but each test stands for a new process of the
 * app: the process-wide statics the start rests on (the application's single-instance guard and
 * the init gate) start unset again.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    reset("com.facebook.oxygen.common.application.BaseApplication", "instanceCreated", false);
    reset("com.facebook.oxygen.common.init.InitGate", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeControllerImpl", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.impl.RestrictedModuleBase", "instance", null);
  }

  private static void reset(String className, String field, Object value) {
    try {
      ReflectionHelpers.setStaticField(Class.forName(className), field, value);
    } catch (ClassNotFoundException e) {
      // Not in this build.
    }
  }
}
