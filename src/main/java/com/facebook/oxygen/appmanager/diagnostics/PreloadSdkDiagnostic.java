/*
 * Reports every preload SDK that SdkStatusCollector lists, under the label "preload-sdk-info".
 * dump prints the count, then a block for each SDK: its core fields, an AppManager section and an
 * Installer section when those parts are present, and the detected issues. Each SDK block ends
 * with a dashed separator.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;

import java.util.List;

public class PreloadSdkDiagnostic implements Dumpable {
  private final Provider<SdkStatusCollector> sdkInfoProvider;
  private InjectionContext scopedContext;

  public static final PreloadSdkDiagnostic createInstance(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new PreloadSdkDiagnostic(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PreloadSdkDiagnostic(InjectionContext injectionContext) {
    // scopedContext is set first and is then passed to getProvider.
    scopedContext = new InjectionContext(0, injectionContext);
    sdkInfoProvider = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.SDK_STATUS_COLLECTOR_ID,
        scopedContext);
  }

  @Override
  public String getLabel() {
    return "preload-sdk-info";
  }

  @Override
  public void dump(IndentingPrintStream ps) {
    // The list is fetched once per dump, and its size heads the report, for example "found 2 sdks
    // on the device".
    List<PreloadSdkInfo> sdkInfos = sdkInfoProvider.get().listPreloadSdks();
    ps.printf("found %s sdks on the device\n", sdkInfos.size());
    ps.println("---------------------------");

    for (PreloadSdkInfo sdkInfo: sdkInfos) {
      ps.printf("isOperational = %s\n", sdkInfo.operational);
      ps.printf("isPresent = %s\n", sdkInfo.isInstalled);
      ps.printf("sdkType = %s\n", sdkInfo.sdkType.name());
      ps.printf("detectionAlgorithmVersion = %s\n", sdkInfo.algorithmVersion);

      // appManagerInfo and installerInfo may each be null independently; a missing section is left
      // out with no placeholder.
      if (sdkInfo.appManagerInfo != null) {
        ps.println();
        ps.println("AppManager Info:");
        ps.println("================");
        ps.printf("androidTargetSdk = %s\n", sdkInfo.appManagerInfo.targetSdk);
        ps.printf("apiLevel = %s\n", sdkInfo.appManagerInfo.apiLevel);
        ps.printf("origin = %s\n", sdkInfo.appManagerInfo.origin.name());
        ps.printf("packageEnabled = %s\n", sdkInfo.appManagerInfo.enabled);
        ps.printf("packageName = %s\n", sdkInfo.appManagerInfo.packageName);
        ps.printf("type = %s\n", sdkInfo.appManagerInfo.type.name());
        ps.printf("versionCode = %s\n", sdkInfo.appManagerInfo.versionCode);
        ps.printf("versionName = %s\n", sdkInfo.appManagerInfo.versionName);
      }

      if (sdkInfo.installerInfo != null) {
        ps.println();
        ps.println("Installer Info:");
        ps.println("===============");
        ps.printf("androidTargetSdk = %s\n", sdkInfo.installerInfo.targetVersion);
        ps.printf("apiLevel = %s\n", sdkInfo.installerInfo.version);
        ps.printf("origin = %s\n", sdkInfo.installerInfo.origin.name());
        ps.printf("packageEnabled = %s\n", sdkInfo.installerInfo.valid);
        ps.printf("packageName = %s\n", sdkInfo.installerInfo.packageName);
        ps.printf("type = %s\n", sdkInfo.installerInfo.type.name());
        ps.printf("versionCode = %s\n", sdkInfo.installerInfo.uid);
        ps.printf("versionName = %s\n", sdkInfo.installerInfo.certificate);

        ps.println("Installer privileges:");
        ps.println("---------------------");
        // Privileges print one per line by enum name; an empty collection prints only the heading.
        for (InstallerInfo.InstallerPrivilege privilege : sdkInfo.installerInfo.privileges) {
          ps.printf("%s\n", privilege.name());
        }
        ps.println();
      }

      ps.println("Sdk issues:");
      ps.println("===========");
      // An SDK with no issues prints "NONE", so the issues section is never blank.
      if (!sdkInfo.issues.isEmpty()) {
        for (PreloadSdkInfo.SdkIssue issue : sdkInfo.issues) {
          ps.printf("%s\n", issue.name());
        }
      } else {
        ps.println("NONE");
      }
      // A closing separator follows each SDK, so with zero SDKs only the count line and the first
      // separator appear.
      ps.println("---------------------------");
    }

  }
}
