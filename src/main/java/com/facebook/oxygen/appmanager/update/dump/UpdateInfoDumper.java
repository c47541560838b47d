/*
 * Writes every stored update info to a diagnostic stream, sorted by update id and numbered from 1,
 * with each info's tags and extra keys sorted alphabetically. dump drives the walk, dumpUpdateInfo
 * prints the fields and hands tags and extras to their own printers, and dumpExtra formats one
 * value. Each increaseIndent is paired with a decreaseIndent of the same amount, so the stream
 * ends at the indent it started with. Any empty list prints the word empty.
 */
package com.facebook.oxygen.appmanager.update.dump;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoFormatter;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/** Utility to dump update infos. */
public class UpdateInfoDumper implements Dumpable {
  private final Provider<UpdateInfoStore> updateInfoStore =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE);
  private InjectionContext injectionContext;

  /**
   * The constructor, including the updateInfoStore field initializer, runs with the injector's
   * scope entered. exitScope in finally keeps the scope from leaking if construction throws.
   */
  public static final UpdateInfoDumper create(
      InjectionContext injector,
      Object scopeAwareInjector) {
    try {
      InjectorRegistry.enterScope(injector);
      return new UpdateInfoDumper(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public UpdateInfoDumper(
    InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void dump(IndentingPrintStream out) {
    // Copies the store's result into a mutable list so it can be sorted in place.
    List<UpdateInfo> updateInfos = Lists.newArrayList(updateInfoStore.get().getAll());

    Collections.sort(updateInfos, new UpdateInfoComparator(this));

    int updateInfoCount = 0;

    out.increaseIndent(2);

    for (UpdateInfo updateInfo : updateInfos) {
      // Incrementing before printing numbers the infos from 1.
      updateInfoCount++;

      out.println("update info #" + updateInfoCount);

      out.increaseIndent(2);

      dumpUpdateInfo(out, updateInfo);

      out.decreaseIndent(2);
    }

    if (updateInfoCount == 0) {
      out.println("empty");
    }

    out.decreaseIndent(2);
  }

  private void dumpUpdateInfo(IndentingPrintStream out, UpdateInfo updateInfo) {
    // Each label prints with the value of the getter on the same line. Tags and extras follow as
    // nested lists, indented 2 further.
    out.println("update id" + ": " + updateInfo.getUpdateId());
    out.println("package name" + ": " + updateInfo.getPackageName());
    out.println("version code" + ": " + updateInfo.getRevision());
    out.println("restored" + ": " + updateInfo.isEnabled());
    out.println("deleted" + ": " + updateInfo.isDirty());
    out.println("permissions" + ": ");
    out.increaseIndent(2);
      dumpTags(out, updateInfo);
    out.decreaseIndent(2);
    out.println("extras" + ": ");
    out.increaseIndent(2);
      dumpExtras(out, updateInfo);
    out.decreaseIndent(2);
    out.println();
  }

  private void dumpTags(IndentingPrintStream out, UpdateInfo updateInfo) {
    List<String> tags = Lists.newArrayList(updateInfo.getTags());

    Collections.sort(tags);

    int tagCount = 0;

    for (String tag : tags) {
      tagCount++;

      out.println("#" + tagCount + " " + tag);
    }

    if (tagCount == 0) {
      out.println("empty");
    }
  }

  private void dumpExtras(IndentingPrintStream out, UpdateInfo updateInfo) {
    List<String> extras = Lists.newArrayList(updateInfo.getSnapshot().getMap().keySet());

    Collections.sort(extras);

    int extraCount = 0;

    for (String extra : extras) {
      extraCount++;

      // Uses print rather than println so dumpExtra's value lands on the same line; the println
      // below ends the line.
      out.print("#" + extraCount + " " + extra + ": ");

      dumpExtra(out, updateInfo, extra);

      out.println();
    }

    if (extraCount == 0) {
      out.println("empty");
    }
  }

  private void dumpExtra(IndentingPrintStream out, UpdateInfo updateInfo, String name) {
    String label = UpdateInfoFormatter.fieldExtra(updateInfo, name);
    Object value = updateInfo.getSnapshot().getMap().get(name);

    // With a label from the formatter the line reads label (value), for example L (true);
    // otherwise it shows just the raw value.
    if (label != null) {
      out.print(StringUtils.format("%s (%s)", label, value));
    } else {
      out.print(value);
    }
  }

  @Override
  public String getLabel() {
    return "update-info";
  }

}
