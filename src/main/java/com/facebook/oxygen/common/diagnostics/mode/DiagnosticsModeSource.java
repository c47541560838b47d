/*
 * Reports diagnostics mode under the label diagnostics-mode: whether it is on for this run,
 * whether it would be on at the next start, and the reason, based on the mode file that
 * DiagnosticsModeState maintains. A present, non-empty file means enabled, and its text, which is
 * the source that enabled the mode, is printed. An empty file and a missing file are each reported
 * with their own message.
 */
package com.facebook.oxygen.common.diagnostics.mode;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/** Diagnostics source dumping the diagnostics mode state. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DiagnosticsModeSource implements Dumpable {
  /**
   * The state is looked up through this provider, and dump calls get() each time it needs it.
   */
  private final Provider<DiagnosticsModeState> modeStateProvider;
  private InjectionContext injectionScope;

  /**
   * Builds the source with the given context entered as the current injection scope, and exits the
   * scope even if construction throws.
   */
  public static final DiagnosticsModeSource $ul_$xXXcom_facebook_oxygen_common_diagnostics_mode_DiagnosticsModeSource$xXXFACTORY_METHOD(
      InjectionContext $ul_injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope($ul_injectionContext);
      return new DiagnosticsModeSource($ul_injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DiagnosticsModeSource(InjectionContext injectionContext) {
    this.modeStateProvider =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.DIAGNOSTICS_MODE_STATE, injectionScope);
    this.injectionScope = new InjectionContext(0, injectionContext);
  }

  @Override
  public String getLabel() {
    return "diagnostics-mode";
  }

  @Override
  public void dump(IndentingPrintStream output) {
    // isEnabled is cached after its first evaluation, while isEnabledOnNextStart re-reads the mode
    // file and may write it. The two lines can therefore differ if the file changed since the
    // first check.
    output.println("Diagnostics mode: " + modeStateProvider.get().isEnabled());
    output.println(
        "Diagnostics mode (next start): " + modeStateProvider.get().isEnabledOnNextStart());
    output.print("Reason: ");
    File modeFile = modeStateProvider.get().getModeFile();
    if (modeFile.exists()) {
      if (modeFile.length() > 0) {
        output.println("file is present and has content");
        try {
          // Reads the whole file as UTF-8; a read error prints the exception text in place of the
          // content.
          output.println("Content: " + Files.toString(modeFile, Charsets.UTF_8));
        } catch (IOException exn) {
          output.println("Content: " + exn.toString());
        }
      } else {
        output.println("file is present but has zero length.");
      }
    } else {
      output.println("diagnostics mode file is missing.");
    }
  }
}
