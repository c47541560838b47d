/*
 * Checks the update control rules manager against a rule declared in an installed package's
 * manifest metadata and against the kill switch feature flag. The installed package declares one
 * rule comparing an integer metadata value, so a release passes or fails by its own value for that
 * key. Rule checking starts off, with updates passing whatever the rules say, until the flag
 * override turns it on; the later checks run with it on and so depend on that order.
 */
package com.facebook.oxygen.appmanager.update.controlrules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.controlrules.rule.AbstractUpdateControlRule;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kill switch and the rules an installed package declares in its manifest metadata. */
@RunWith(RobolectricTestRunner.class)
public class UpdateControlRulesManagerTest {
  private static final String INSTALLED = "com.example.family.app";

  @Test
  public void killSwitchThenInstalledRulesDecideTheUpdate() {
    Application app = RuntimeEnvironment.getApplication();
    InjectionContext injector = ServiceLocator.get(app);
    UpdateControlRulesManager manager =
        InjectorRegistry.getInstance(BindingKeys.UPDATE_CONTROL_RULES_MANAGER, injector);
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, injector);

    Bundle installedMetadata = new Bundle();
    // The rule value names the metadata key and the comparison ge; the installed value for that
    // key is 5.
    installedMetadata.putString("oxygenUpdateRule__schema", "int_metadata,oxygen__schema,ge");
    installedMetadata.putInt("oxygen__schema", 5);
    shadowOf(app.getPackageManager()).installPackage(packageWith(INSTALLED, installedMetadata));

    // The switch defaults to engaged: every update passes, whatever the rules say.
    assertTrue(manager.checkUpdateRules(INSTALLED, newRelease("4"), ImmutableMap.of(), null));

    // TriState.NO turns the switch off, which lets the rules be applied.
    flags.setOverride("appmanager_update_control_rules_killswitch", TriState.NO);
    // Release value 4 against installed 5: 4 ge 5 is false, so the update is refused.
    assertFalse(manager.checkUpdateRules(INSTALLED, newRelease("4"), ImmutableMap.of(), null));
    // 5 ge 5 holds, so this release passes.
    assertTrue(manager.checkUpdateRules(INSTALLED, newRelease("5"), ImmutableMap.of(), null));
    // Without metadata of its own the release is judged by the default metadata.
    assertFalse(manager.checkUpdateRules(
        INSTALLED, null, ImmutableMap.of("oxygen__schema", "3"), null));
    // A server override replaces the installed rules; an empty one allows the update.
    assertTrue(manager.checkUpdateRules(
        INSTALLED, newRelease("4"), ImmutableMap.of(),
        ImmutableList.<AbstractUpdateControlRule>of()));
    // A package that is not installed has no rules to break.
    assertTrue(manager.checkUpdateRules(
        "com.example.family.other", newRelease("1"), ImmutableMap.of(), null));
  }

  /**
   * The release stores its schema as a string while the installed package stores an int; the
   * checks above expect them to compare as numbers.
   */
  private static PackageInfo newRelease(String schema) {
    Bundle metadata = new Bundle();
    metadata.putString("oxygen__schema", schema);
    return packageWith(INSTALLED, metadata);
  }

  /**
   * Sets the package name on both PackageInfo and its ApplicationInfo; the metadata bundle hangs
   * off the ApplicationInfo.
   */
  private static PackageInfo packageWith(String packageName, Bundle metadata) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.metaData = metadata;
    return info;
  }
}
