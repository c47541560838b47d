/*
 * Writes the static fields of the platform Build, Build.VERSION and Build.VERSION_CODES classes to
 * a diagnostics output under the label android-build. dump visits the three classes in a fixed
 * order. For each one, dumpClassFields sorts the declared fields by name with FieldNameComparator,
 * prints a heading, then writes one indented name = value line per static field. formatFieldValue
 * turns each value into text through reflection.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import android.os.Build;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Diagnostics source which dumps the Android build properties (Build, Build.VERSION,
 * Build.VERSION_CODES).
 */
public class AndroidBuildSource implements Dumpable {
  /**
   * Returns a new instance on every call; neither argument is used.
   */
  public static final AndroidBuildSource $ul_$xXXcom_facebook_oxygen_common_diagnostics_dump_AndroidBuildSource$xXXFACTORY_METHOD(
      InjectionContext $ul_injectionContext, Object unused) {
    return new AndroidBuildSource();
  }

  @Override
  public String getLabel() {
    return "android-build";
  }

  @Override
  public void dump(IndentingPrintStream output) {
    dumpClassFields(output, "Build", Build.class);
    dumpClassFields(output, "Build.VERSION", Build.VERSION.class);
    dumpClassFields(output, "Build.VERSION_CODES", Build.VERSION_CODES.class);
  }

  /**
   * Sorting by name keeps the output order stable, since getDeclaredFields gives no guaranteed
   * order. Non-static fields are not printed and only go to the debug log. The two-space indent
   * added here is removed at the end, so the next class heading starts at the caller's level.
   */
  private void dumpClassFields(IndentingPrintStream output, String label, Class<?> aClass) {
    Field[] fields = aClass.getDeclaredFields();
    List<Field> sortedFields = Lists.newArrayList(fields);
    Collections.sort(sortedFields, new FieldNameComparator());

    output.println(label);
    output.increaseIndent(2);
    for (Field field : sortedFields) {
      if (Modifier.isStatic(field.getModifiers())) {
        output.println(field.getName() + " = " + formatFieldValue(field));
      } else {
        DebugLogger.debug(
            "AndroidBuildDiagnosticsSource",
            "Skipping non-static field: %s.%s",
            aClass.getName(),
            field.getName());
      }
    }
    output.decreaseIndent(2);
  }

  /**
   * Primitive arrays need their own Arrays.toString overload because casting, say, an int[] to
   * Object[] would throw. For example, an int[] holding 1 and 2 prints as [1, 2]. Any other array
   * is treated as an object array. Any failure, including access errors, is returned as the
   * exception text in brackets instead of propagating, so one unreadable field does not stop the
   * rest of the dump.
   */
  private String formatFieldValue(Field field) {
    if (!Modifier.isStatic(field.getModifiers())) {
      return "[non static]";
    }
    try {
      // Allows non-public static fields to be read as well.
      field.setAccessible(true);
      Object fieldValue = field.get(null /* static */);
      if (fieldValue == null) {
        return "null";
      } else if (fieldValue.getClass().isArray()) {
        // We use java reflection on arrays from the Class instance to match with the templated
        // overload of Arrays#toString
        if (fieldValue.getClass() == byte[].class) {
          return Arrays.toString((byte[]) fieldValue);
        } else if (fieldValue.getClass() == char[].class) {
          return Arrays.toString((char[]) fieldValue);
        } else if (fieldValue.getClass() == short[].class) {
          return Arrays.toString((short[]) fieldValue);
        } else if (fieldValue.getClass() == int[].class) {
          return Arrays.toString((int[]) fieldValue);
        } else if (fieldValue.getClass() == long[].class) {
          return Arrays.toString((long[]) fieldValue);
        } else if (fieldValue.getClass() == float[].class) {
          return Arrays.toString((float[]) fieldValue);
        } else if (fieldValue.getClass() == double[].class) {
          return Arrays.toString((double[]) fieldValue);
        } else {
          return Arrays.toString((Object[]) fieldValue);
        }
      } else {
        return fieldValue.toString();
      }
    } catch (Throwable throwable) {
      return "[" + throwable.toString() + "]";
    }
  }
}
