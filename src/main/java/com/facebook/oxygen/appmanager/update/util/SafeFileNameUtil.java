package com.facebook.oxygen.appmanager.update.util;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Utility for obtaining file names without path traversal
 */
public class SafeFileNameUtil {
  /** Creates an instance within the scope of the given injector. */
  public static final SafeFileNameUtil create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new SafeFileNameUtil(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  private static final Joiner SPACE_JOINER = Joiner.on(" ").skipNulls();
  private static final Joiner DASH_JOINER = Joiner.on("-").skipNulls();
  private final Provider<Context> context;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionContext;


  public SafeFileNameUtil(InjectionContext injectionContext) {
    this.context = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.CONTEXT, this.injectionContext);
    this.errorReporter = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  /**
   * Obtains a safe file name from the given parts
   * @param nameParts the parts of the file name
   * @return a safe file name which does not have traversal
   */
  public String getSafeFileName(String... nameParts) {
    final String fileName = sanitizeParts(nameParts);
    if (!isSafePath(fileName)) {
      // A name that fails the path check is replaced by a random name, so the same input can yield
      // a different name on each call.
      return generateDefaultFileName();
    }
    return fileName;
  }

  /**
   * Verifies parts of the file name do not contain path traversal sequences
   * @param nameParts containing file name components
   * @return a safe file name which has all the path traversal sequences removed
   */
  String sanitizeParts(String... nameParts) {
    final List<String> sanitizedParts = new ArrayList<>();
    for (String part: nameParts) {
      // Remove any path traversal parts.
      String sanitized;
      // Null and empty parts are dropped, so getSafeFileName("a", null, "b") returns "a-b".
      if (part == null || part.isEmpty()) {
        continue;
      }
      // The platform separator is removed first, then both slash styles explicitly, so neither
      // style survives whatever the platform.
      sanitized = part.replace(File.separator, "");
      sanitized = sanitized.replace("\\", "");
      sanitized = sanitized.replace("/", "");
      // Repeat until no ".." sequence remains
      while (sanitized.contains("..")) {
        // Repeated removal collapses runs of dots; for example "..." becomes ".".
        sanitized = sanitized.replace("..", "");
      }
      // Only parts that were changed are logged, together with their original value.
      if (!sanitized.equals(part)) {
        errorReporter.get().logSoft("SAFE_FILENAME_UTIL_INVALID_FILENAME_PART", SPACE_JOINER.join(" ", "Invalid file name part provided: provided=", part, ", sanitized=", sanitized));
      }
      sanitizedParts.add(sanitized);
    }
    // The remaining parts are joined with dashes.
    return DASH_JOINER.join(sanitizedParts);
  }

  /**
   * Checks whether the path corresponding to the file is directly inside both our files directory
   * and cache directory.
   * @param fileName The file for which to verify the path traversal against
   */
  boolean isSafePath(String fileName) {
    return isWithinDirectory(this.context.get().getFilesDir(), fileName)
        && isWithinDirectory(this.context.get().getCacheDir(), fileName);
  }

  /**
   * @param baseDir base directory that the target should be a direct child of
   * @param targetPath target to check
   * @return true if the canonical target's parent is the canonical base directory
   */
  private boolean isWithinDirectory(File baseDir, String targetPath) {
    // Canonical paths resolve ".." segments and symbolic links before the comparison.
    File target = new File(baseDir, targetPath);
    // Transforms paths into canonical paths for comparison
    try {
      baseDir = baseDir.getCanonicalFile();
      target = target.getCanonicalFile();
    } catch (IOException e) {
      errorReporter.get().logSoft("SAFE_FILENAME_UTIL_CANONICAL_FILE_FAILED", SPACE_JOINER.join(" ", "Failed getting canonical path of base file:", baseDir.toString(), "and target file:", target.toString()));
      // A name whose canonical path cannot be computed is rejected.
      return false;
    }
    // The target must be a direct child of the directory, so a name such as "sub/x" would fail
    // this check as well.
    if (!target.getParentFile().equals(baseDir)) {
      errorReporter.get().logSoft("SAFE_FILENAME_UTIL_LOCAL_PATH_TRAVERSAL", SPACE_JOINER.join(" ", "Potential local path traversal: target file", target.toString(), "does not begin with base path ", baseDir.toString()));
      return false;
    }
    return true;
  }

  /**
   * Generates a file name that should be safe from traversal in case of error
   * @return default file name that will not contain traversal sequences
   */
  private static String generateDefaultFileName() {
    // UUID text holds only hex digits and dashes, so this name contains no separators or "..".
    return DASH_JOINER.join("defaultFileName", UUID.randomUUID().toString());
  }
}
