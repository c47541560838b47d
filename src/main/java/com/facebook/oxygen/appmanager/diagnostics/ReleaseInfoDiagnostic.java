/*
 * Fetches first-party releases from ReleaseProtocolClient for the update and debug flows and
 * prints every field of each release and of its modules. Each query carries the supported
 * compression algorithms and the first-party filters. Results are sorted by package name,
 * numbered, and printed field by field through reflection in field-name order.
 * ModulesAndPermissionsFieldDumper hooks into that reflective pass to expand the modules and
 * permissions fields into nested numbered lists.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ReleaseInfoDiagnostic implements Dumpable {

  public static final ReleaseInfoDiagnostic createInstance(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ReleaseInfoDiagnostic(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  // Lets the separate field dumper class reach the private permission dump.
  static void dumpPermissionsOf(
      ReleaseInfoDiagnostic diagnostic, IndentingPrintStream ps, Set<String> permissions) {
    diagnostic.dumpPermissions(ps, permissions);
  }

  @Override
  public String getLabel() {
    return "release-info";
  }

  @Override
  public void dump(IndentingPrintStream ps) {
    ps.println("Releases (update flow):");
    ps.increaseIndent(2);
    try {
      // Each flow has its own try/catch: a failing update fetch prints its stack trace into the
      // report, and the debug flow is still attempted.
      dumpReleases(ps, fetchUpdateReleases());
    } catch(Exception e) {
      e.printStackTrace(ps);
    }
    ps.decreaseIndent(2);

    ps.println("Releases (debug flow):");
    ps.increaseIndent(2);
    try {
      dumpReleases(ps, fetchDebugReleases());
    } catch(Exception e) {
      e.printStackTrace(ps);
    }
    ps.decreaseIndent(2);
  }

  private List<ReleaseInfo> fetchDebugReleases() {
    // The debug query sets a limit of 1; the update query sets no limit.
    return releaseClient.get().fetchReleases(
        ReleaseQuery.newBuilder()
            .setFlow(ProtocolConstants.ReleaseQueryFlow.DEBUG)
            .setCompressions(compressionRegistry.get().getSupportedAlgorithms())
            .setFilters(releaseFilterFactory.get().getFirstPartyFilters())
            .setLimit(1)
            .build());
  }

  private List<ReleaseInfo> fetchUpdateReleases() {
    return releaseClient.get().fetchReleases(
        ReleaseQuery.newBuilder()
            .setFlow(ProtocolConstants.ReleaseQueryFlow.UPDATE)
            .setCompressions(compressionRegistry.get().getSupportedAlgorithms())
            .setFilters(releaseFilterFactory.get().getFirstPartyFilters())
            .build());
  }

  private void dumpReleases(IndentingPrintStream ps, List<ReleaseInfo> releaseInfo) {
    // Sorts a copy, leaving the fetched list unchanged.
    List<ReleaseInfo> sorted = new ArrayList<>(releaseInfo);
    Collections.sort(sorted, new ReleaseInfoPackageComparator(this));

    int index = 0;
    for (ReleaseInfo r : sorted) {
      index++;
      ps.println("#" + index);
      ps.increaseIndent(2);
      dumpRelease(ps, r);
      ps.decreaseIndent(2);
    }

    // An empty result prints "<empty>" instead of nothing.
    if (index == 0) {
      ps.println("<empty>");
    }
  }

  private void dumpRelease(IndentingPrintStream ps, ReleaseInfo releaseInfo) {
    ModulesAndPermissionsFieldDumper dumper =
        new ModulesAndPermissionsFieldDumper(this, releaseInfo);
    // The release is both the target of reflection and the source of the modules and permissions
    // lists.
    dumpFields(ps, dumper, releaseInfo);
  }

  final void dumpModules(IndentingPrintStream ps, List<ReleaseModuleInfo> modules) {
    // Same numbering scheme as releases, with modules ordered by name through
    // ReleaseModuleComparator.
    List<ReleaseModuleInfo> sorted = new ArrayList<>(modules);
    Collections.sort(sorted, new ReleaseModuleComparator(this));

    int index = 0;
    for (ReleaseModuleInfo m : sorted) {
      index++;
      ps.println("#" + index);
      ps.increaseIndent(2);
      dumpModule(ps, m);
      ps.decreaseIndent(2);
    }

    if (index == 0) {
      ps.println("<empty>");
    }
  }

  private void dumpModule(IndentingPrintStream ps, ReleaseModuleInfo moduleInfo) {
    // Modules use the plain reflective dumper, so none of their fields gets a nested expansion.
    dumpFields(ps, new ReflectiveFieldDumper(), moduleInfo);
  }

  private void dumpPermissions(IndentingPrintStream ps, Set<String> permissions) {
    List<String> sorted = new ArrayList<>(permissions);
    // Natural String order, which is case-sensitive.
    Collections.sort(sorted);

    int index = 0;
    for (String permission : sorted) {
      index++;
      ps.println(StringUtils.format("%2d: %s", index, permission));
    }

    if (index == 0) {
      ps.println("<empty>");
    }
  }

  private void dumpFields(
      IndentingPrintStream ps, ReflectiveFieldDumper dumper, Object target) {
    // getDeclaredFields returns only the fields declared on the target's own runtime class, not
    // inherited ones, in no guaranteed order; the sort by name fixes the order.
    List<Field> fields = Lists.newArrayList(target.getClass().getDeclaredFields());
    Collections.sort(fields, new FieldNameComparator(this));
    for (final Field f : fields) {
      dumper.dumpField(ps, f, target);
    }
  }

  static class ReflectiveFieldDumper {
    public void dumpField(IndentingPrintStream ps, Field f, Object target) {
      // Static fields are skipped, so constants declared on the class never appear.
      if (Modifier.isStatic(f.getModifiers())) {
        return;
      }

      ps.print(f.getName() + ": ");

      try {
        // Field.get is called without setAccessible. A field this class cannot access throws
        // IllegalAccessException, and its text is printed in place of the value while the dump
        // continues with the next field.
        Object v = f.get(target);

        if (v == null) {
          ps.print("null");
        } else {
          // Non-null values print through their own toString, so nested objects show whatever that
          // method returns.
          ps.print(v.toString());
        }
      } catch(IllegalAccessException e) {
        ps.print(e.toString());
      }

      ps.println();
    }
  }

  private final Provider<ReleaseFilterFactory> releaseFilterFactory;
  private final Provider<CompressionRegistry> compressionRegistry;
  private final Provider<ReleaseProtocolClient> releaseClient;
  private InjectionContext scopedContext;

  public ReleaseInfoDiagnostic(InjectionContext injectionContext) {
    releaseFilterFactory = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.RELEASE_FILTER_FACTORY_ID,
        scopedContext);
    compressionRegistry = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.COMPRESSION_REGISTRY_ID,
        scopedContext);
    releaseClient = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT,
        scopedContext);
    scopedContext = new InjectionContext(0, injectionContext);
  }
}
