/*
 * Reports whether a named split module's code is present in this process's class loader.
 * isModuleLoaded finds the module's position among the split names that the package manager lists
 * for the app manager package. It takes the split source directory at that same position from the
 * running context's application info, then walks the class loader's internal dex path list by
 * reflection to look for a dex file with that path. Reflection failures are counted and logged as
 * warnings, and the module is then treated as loaded.
 */
package com.facebook.oxygen.appmanager.modules.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.counters.CountersStore;

import dalvik.system.DexFile;

import java.lang.reflect.Field;

/**
 * Utility class providing platform package common dependencies operations.
 */
public class AppModuleUtil {

  // Tracked the count for error of path check
  static final String PATH_CHECK_EX_COUNTER_TAG = "/appmoduleutil/pathloadcheckexception";
  // ER tag for path check error
  static final String FILE_CHECK_ERROR_TAG = "IS_PATH_LOADED_EX";
  // ER content format
  static final String ER_FORMAT = "%s_%s_%s_%s";
  /**
   * Extends Throwable so that isPathLoaded can carry the reflective failure together with the
   * class and field it was reading; isModuleLoaded uses these parts to build counter keys and
   * warning tags.
   */
  private static class ReflectiveOperationExceptionWrapper extends Throwable {
    public final ReflectiveOperationException cause;
    public final String className;
    public final String fieldName;
    public ReflectiveOperationExceptionWrapper(ReflectiveOperationException cause, String className, String fieldName){
      this.cause = cause;
      this.className = className;
      this.fieldName = fieldName;
    }
  }
  /**
   * Enum representing platform package module exists.
   */
  public static enum ModuleName {
    /**
     * The string value is compared against the package's split names in isModuleLoaded.
     */
    PREFS ("prefs");

    public final String name;
    ModuleName(String name) {
      this.name = name;
    }


  }

  private final Provider<Context> contextProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<CountersStore> platformLoggerProvider;
  private InjectionContext injectionScope;

  /**
   * The injection scope is entered only while the constructor runs, and the finally block exits it
   * even if construction throws.
   */
  public static final AppModuleUtil create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new AppModuleUtil(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Constructs an AppModuleUtil from injection context.
   */

  public AppModuleUtil(final InjectionContext injectionContext) {
    this.injectionScope = new InjectionContext(0, injectionContext);
    this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionScope);
    this.packageManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
    this.platformLoggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, injectionScope);
    this.errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
  }

  /**
   * Determines if the module name is loaded in the platform package.
   *
   * @param name - The module name
   * @return True if the module is loaded successfully
   */
  public boolean isModuleLoaded(final ModuleName name) {
    // When the signature is not verified, the module is reported as loaded without any lookup.
    if (!SignatureState.isVerified()) {
      return true;
    }

    // The matching index is used to read splitSourceDirs, so the check relies on both arrays
    // listing splits in the same order; an unmatched name leaves the index at -1.
    final String[] splitNames = getSplitNames();
    int moduleIndex = -1;
    for (int i = 0; i < splitNames.length; i++) {
      if (name.name.equals(splitNames[i])) {
        moduleIndex = i;
        break;
      }
    }
    // The bound check keeps a name found at an index past the end of the source dirs array from
    // being used, and that case returns false.
    if (moduleIndex != -1 && moduleIndex < getSplitSourceDirs().length) {
        final String dexPath = getSplitSourceDirs()[moduleIndex];
      try {
        return isPathLoaded(dexPath);
      } catch (ReflectiveOperationExceptionWrapper ee) {
        // For a NoSuchFieldException on DexPathList.dexElements, the key is
        // "/appmoduleutil/pathloadcheckexception/NoSuchFieldException/DexPathList/dexElements".
        final String pathCheckExKey =
            PATH_CHECK_EX_COUNTER_TAG +
                "/"+ ee.cause.getClass().getSimpleName() +
                "/"+ ee.className +
                "/"+ ee.fieldName;
        platformLoggerProvider.get().incrementCounter(pathCheckExKey);
        // The same failure gives the tag
        // "IS_PATH_LOADED_EX_NoSuchFieldException_DexPathList_dexElements".
        final String pathCheckErTag =
            String.format(ER_FORMAT,
                FILE_CHECK_ERROR_TAG,
                ee.cause.getClass().getSimpleName(),
                ee.className,
                ee.fieldName);
        errorReporterProvider.get().logWarning(AppModuleUtil.class.getSimpleName(),
            pathCheckErTag
            );
        // If the class loader cannot be inspected, the module is reported as loaded rather than
        // missing.
        return true;
      }
    }
    return false;
  }
  /**
   * Gets the names of the split modules in the platform package.
   *
   * @return an array of module names.
   */
  public String[] getSplitNames() {
    PackageInfo packageInfo;
    try {
      packageInfo = packageManagerProvider.get().getPackageInfo(SdkConstants.APP_MANAGER_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException exception) {
      // A missing package yields no split names, so isModuleLoaded returns false.
      return new String[0];
    }
    String[] splitModules = packageInfo.splitNames;
    // A package without splits has a null splitNames, which is turned into an empty array so that
    // callers can loop over it.
    return splitModules == null ? new String[0] : splitModules;
  }
  /**
   * Gets the list of dex paths which correspond to the module names
   *
   * @return an array of dex paths.
   */
  public String[] getSplitSourceDirs() {
    ApplicationInfo info = contextProvider.get().getApplicationInfo();
    // Null application info or null split dirs both become an empty array.
    return (info == null || info.splitSourceDirs == null) ? new String[0] : info.splitSourceDirs;
  }

  /**
   * Reads three private fields in sequence: pathList from BaseDexClassLoader, dexElements from
   * DexPathList, and dexFile from each element. Each step throws a wrapper that names the field
   * that failed.
   */
  private boolean isPathLoaded(final String path) throws ReflectiveOperationExceptionWrapper {
    final ClassLoader classLoader = contextProvider.get().getClassLoader();
    //Get the dexPathList from BaseDexClassLoader
    Object dexPathList;
    try {
      final Field field = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
      field.setAccessible(true);
      dexPathList = field.get(classLoader);
    } catch (ReflectiveOperationException ee) {
      throw new ReflectiveOperationExceptionWrapper(ee, "BaseDexClassLoader", "pathList");
    }
    //Get the elements from dexPathList
    Object[] pathListElements;
    try {
      final Field field = Class.forName("dalvik.system.DexPathList").getDeclaredField("dexElements");
      field.setAccessible(true);
      pathListElements = (Object[]) field.get(dexPathList);
    } catch (ReflectiveOperationException ee) {
      throw new ReflectiveOperationExceptionWrapper(ee, "DexPathList", "dexElements");
    }
    //Get dexFile from each element
    try {
      final Field field = Class.forName("dalvik.system.DexPathList$Element").getDeclaredField("dexFile");
      field.setAccessible(true);
      // Returns true at the first element whose dex file name equals the path exactly, and false
      // when no element matches.
      for (final Object pathListElement: pathListElements) {
        final DexFile dexFile = (DexFile) field.get(pathListElement);
        if (path.equals(dexFile.getName())) {
          return true;
        }
      }
    } catch (ReflectiveOperationException ee) {
      throw new ReflectiveOperationExceptionWrapper(ee, "Element", "dexFile");
    }
    return false;
  }
}
