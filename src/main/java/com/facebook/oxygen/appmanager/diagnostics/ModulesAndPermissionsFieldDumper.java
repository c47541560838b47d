/*
 * Specializes the reflective field dump for one ReleaseInfo. The modules and permissions fields
 * are printed as indented, numbered lists through ReleaseInfoDiagnostic, and every other field
 * falls back to the inherited single-line name and value output.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

import java.lang.reflect.Field;

class ModulesAndPermissionsFieldDumper
    extends ReleaseInfoDiagnostic.ReflectiveFieldDumper {
  ModulesAndPermissionsFieldDumper(
      ReleaseInfoDiagnostic releaseInfoDiagnostic, ReleaseInfo info) {
    outer = releaseInfoDiagnostic;
    releaseInfo = info;
  }

  @Override
  public void dumpField(IndentingPrintStream ps, Field f, Object target) {
    // Matches on the field name and reads the lists from the ReleaseInfo given to the constructor,
    // not from target; dumpRelease passes the same object for both.
    if (f.getName().equals("modules")) {
      ps.println("modules:");
      ps.increaseIndent(2);
      outer.dumpModules(ps, releaseInfo.modules);
      ps.decreaseIndent(2);
    } else if (f.getName().equals("permissions")) {
      ps.println("permissions:");
      ps.increaseIndent(2);
      ReleaseInfoDiagnostic.dumpPermissionsOf(outer, ps, releaseInfo.permissions);
      ps.decreaseIndent(2);
    } else {
      super.dumpField(ps, f, target);
    }
  }

  final ReleaseInfoDiagnostic outer;
  final ReleaseInfo releaseInfo;
}
