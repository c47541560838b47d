/*
 * Holds fixed, read-only sets of Android package names for membership tests. Each set is built
 * once during class initialization by copying an Arrays.asList into a HashSet and wrapping it with
 * Collections.unmodifiableSet, so add or remove calls throw UnsupportedOperationException and
 * every thread sees the sets fully populated. allFamilyPackages is familyPackages plus the three
 * names in workPackages, and familyAppPackages lists the same names as familyPackages. Each set is
 * its own object built from its own list, so editing one list never changes another.
 */
package com.facebook.secure.trustedapp.signatures;

import android.annotation.SuppressLint;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("DirectOrcaPackageUse")
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TrustedPackageNames {

  /**
   * Private constant so the same name can appear in three of the lists without repeating the
   * literal.
   */
  private static final String FB4A_PACKAGE = "com.facebook.katana";

  /**
   * contains is an exact, case-sensitive match, so a name with different case or an extra suffix
   * is not found. The list has 45 entries, but one name is written twice and HashSet keeps a
   * single copy, giving 44 elements.
   */
  public static final Set<String> allFamilyPackages =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "com.facebook.adsmanager",
                  "com.facebook.akira",
                  "com.facebook.appmanager",
                  "com.facebook.appmanager.dev",
                  "com.facebook.assistantplayground",
                  "com.facebook.bishop",
                  "com.facebook.creatorstudio",
                  "com.facebook.daykira",
                  "com.instagram.direct",
                  "com.facebook.lite",
                  "com.facebook.games",
                  "com.facebook.phone",
                  "com.facebook.home",
                  "com.facebook.home.dev",
                  "com.instagram.android",
                  "com.instagram.lite",
                  "com.instagram.lite",
                  FB4A_PACKAGE,
                  "com.facebook.orca",
                  "com.facebook.talk",
                  "com.facebook.mk",
                  "com.facebook.mlite",
                  "com.facebook.wearable.monza",
                  "com.novi.wallet",
                  "com.oculus.alpenglow",
                  "com.oculus.vrshell",
                  "com.oculus.horizon",
                  "com.oculus.horizon.dev",
                  "com.oculus.gemini.upload",
                  "com.oculus.vrshell.home",
                  "com.oculus.ocms",
                  "com.oculus.systemutilities",
                  "com.oculus.twilight",
                  "com.oculus.userserver2",
                  "com.oculus.updater",
                  "com.facebook.pages.app",
                  "com.facebook.bonfire",
                  "com.facebook.study",
                  "com.instagram.threadsapp",
                  "com.facebook.wakizashi",
                  "com.whatsapp",
                  "com.whatsapp.w4b",
                  "com.facebook.work",
                  "com.facebook.workdev",
                  "com.facebook.workchat")));

  // Family packages that are not Work
  public static final Set<String> familyPackages =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "com.facebook.adsmanager",
                  "com.facebook.akira",
                  "com.facebook.appmanager",
                  "com.facebook.appmanager.dev",
                  "com.facebook.assistantplayground",
                  "com.facebook.bishop",
                  "com.facebook.creatorstudio",
                  "com.facebook.daykira",
                  "com.instagram.direct",
                  "com.facebook.lite",
                  "com.facebook.games",
                  "com.facebook.phone",
                  "com.facebook.home",
                  "com.facebook.home.dev",
                  "com.instagram.android",
                  "com.instagram.lite",
                  "com.instagram.lite",
                  FB4A_PACKAGE,
                  "com.facebook.orca",
                  "com.facebook.talk",
                  "com.facebook.mk",
                  "com.facebook.mlite",
                  "com.facebook.wearable.monza",
                  "com.novi.wallet",
                  "com.oculus.alpenglow",
                  "com.oculus.vrshell",
                  "com.oculus.horizon",
                  "com.oculus.horizon.dev",
                  "com.oculus.gemini.upload",
                  "com.oculus.vrshell.home",
                  "com.oculus.ocms",
                  "com.oculus.systemutilities",
                  "com.oculus.twilight",
                  "com.oculus.userserver2",
                  "com.oculus.updater",
                  "com.facebook.pages.app",
                  "com.facebook.bonfire",
                  "com.facebook.study",
                  "com.instagram.threadsapp",
                  "com.facebook.wakizashi",
                  "com.whatsapp",
                  "com.whatsapp.w4b")));

  /**
   * Same 42 listed entries as familyPackages, 41 once the repeated name collapses, but a separate
   * object: equals between the two returns true because the unmodifiable wrapper passes equals
   * through to its HashSet, while an == comparison is false.
   */
  public static final Set<String> familyAppPackages =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "com.facebook.adsmanager",
                  "com.facebook.akira",
                  "com.facebook.appmanager",
                  "com.facebook.appmanager.dev",
                  "com.facebook.assistantplayground",
                  "com.facebook.bishop",
                  "com.facebook.creatorstudio",
                  "com.facebook.daykira",
                  "com.instagram.direct",
                  "com.facebook.lite",
                  "com.facebook.games",
                  "com.facebook.phone",
                  "com.facebook.home",
                  "com.facebook.home.dev",
                  "com.instagram.android",
                  "com.instagram.lite",
                  "com.instagram.lite",
                  FB4A_PACKAGE,
                  "com.facebook.orca",
                  "com.facebook.talk",
                  "com.facebook.mk",
                  "com.facebook.mlite",
                  "com.facebook.wearable.monza",
                  "com.novi.wallet",
                  "com.oculus.alpenglow",
                  "com.oculus.vrshell",
                  "com.oculus.horizon",
                  "com.oculus.horizon.dev",
                  "com.oculus.gemini.upload",
                  "com.oculus.vrshell.home",
                  "com.oculus.ocms",
                  "com.oculus.systemutilities",
                  "com.oculus.twilight",
                  "com.oculus.userserver2",
                  "com.oculus.updater",
                  "com.facebook.pages.app",
                  "com.facebook.bonfire",
                  "com.facebook.study",
                  "com.instagram.threadsapp",
                  "com.facebook.wakizashi",
                  "com.whatsapp",
                  "com.whatsapp.w4b")));

  /**
   * Exactly the three names that allFamilyPackages has beyond familyPackages; adding a name here
   * does not add it to allFamilyPackages, whose list must be edited too.
   */
  public static final Set<String> workPackages =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList("com.facebook.work", "com.facebook.workdev", "com.facebook.workchat")));

  /**
   * Every name here also appears in familyPackages; the five listed entries give four elements
   * because one name is written twice.
   */
  public static final Set<String> instagramPackages =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "com.instagram.direct",
                  "com.instagram.android",
                  "com.instagram.lite",
                  "com.instagram.lite",
                  "com.instagram.threadsapp")));

  /**
   * Not a subset of the family sets: the first three names appear only here, and two names that
   * the family sets hold under the same prefix are absent, so the two kinds of set cannot stand in
   * for each other.
   */
  public static final Set<String> oculusPackages =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "com.oculus.assistant",
                  "com.oculus.browser",
                  "com.oculus.companion.server",
                  "com.oculus.alpenglow",
                  "com.oculus.vrshell.home",
                  "com.oculus.horizon",
                  "com.oculus.horizon.dev",
                  "",
                  "com.oculus.ocms",
                  "com.oculus.systemutilities",
                  "com.oculus.twilight",
                  "com.oculus.userserver2",
                  "com.oculus.updater")));
}
