/*
 * Shows a first-party disclaimer screen, but only to callers that pass a trusted-caller check
 * built from the same signature plus a fixed set of packages. onCreate verifies the launching
 * intent first; on failure it reports an error and finishes. Otherwise it fills a "learn more"
 * sentence holding an HTML link built from the label of the package named in the intent. The
 * button and any touch event close the screen. Each onResume records a counter bump, and a failure
 * there is reported, not thrown.
 */
package com.facebook.oxygen.appmanager.ui.firstpartydisclaimer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.preloads.platform.common.bumps.BumpTracker;
import com.facebook.secure.html.SafeHtml;
import com.facebook.secure.trustedapp.TrustedCallerVerifier;
import com.facebook.secure.trustedapp.signatures.AppSignatures;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.ImmutableSet;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class FirstPartyDisclaimerActivity extends AuditedFragment {

  private final Lazy<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER);
  private final Lazy<BumpTracker> bumpTracker =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.BUMP_TRACKER);
  private final Lazy<PreloadedAppManager> preloadedAppsManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APPS_MANAGER);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.first_party_disclaimer_dialog_activity);

    Intent myIntent = getIntent();
    // The check runs before any text is filled in. On failure the early return skips all view
    // setup after finish().
    if (!isTrustedCaller(myIntent, this)) {
      errorReporter
          .get()
          .reportError("FirstPartyDisclaimerActivity_NOT_TRUSTED_CALLER", "trusted caller verification failed");
      finish();
      return;
    }
    
    // May be null when the extra is absent; getAppLabel handles that by falling back to a default
    // package.
    String packageName = myIntent.getStringExtra("package_name");

    final TextView learnMoreTextView = findViewById(R.id.first_party_dialog_learn_more);
    // The text is set only if the layout contains this view, so a layout without it still loads.
    if (learnMoreTextView != null) {
      final String learnMore =
          getString(
              R.string.first_party_disclaimer_learn_more_sentence,
              buildLearnMoreLink(
                  R.string.first_party_disclaimer_learn_more,
                  getAppLabel(packageName)));

      learnMoreTextView.setText(SafeHtml.fromHtml(learnMore));
      // Needed so the anchor inside the HTML text reacts to taps.
      learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    final TextView button = findViewById(R.id.first_party_dialog_button);
    if (button != null) {
      button.setOnClickListener(view -> finish());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    logResumeEvent();
  }

  /**
   * A name outside the first-party set, or null, resolves to "com.facebook.katana"; for example
   * "com.example.app" gets that app's label. If no app is found or its nameResId is not positive,
   * the result is an empty string.
   */
  private String getAppLabel(final String packageName) {
    final PreloadedApp preloadedApp =
        packageName != null && FirstPartyPackages.firstPartyPackages.contains(packageName)
            ? preloadedAppsManager.get().getApp(packageName)
            : preloadedAppsManager.get().getApp("com.facebook.katana");

    return preloadedApp != null && preloadedApp.nameResId > 0
        ? getString(preloadedApp.nameResId)
        : "";
  }

  private String buildLearnMoreLink(final int textResId, final String url) {
    final String linkText = getString(textResId);
    return "<a href=\"" + url + "\">" + linkText + "</a>";
  }

  /**
   * Any touch closes the screen, and the event is still passed on to the superclass.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    finish();
    return super.onTouchEvent(event);
  }

  /**
   * Catches every Exception so that a failing bump cannot break the resume path.
   */
  @SuppressLint("CatchGeneralException")
  private void logResumeEvent() {
    try {
      bumpTracker.get().bump("/appmanager/ui/first_party_disclaimer_dialog/on_resume");
    } catch (Exception ex) {
      errorReporter.get()
          .reportException("FirstPartyDisclaimerActivity", "First party disclaimer bump failed", ex);
    }
  }
  
  /**
   * A SecurityException from verify is reported and turned into false, so the caller sees it as an
   * untrusted caller.
   */
  public boolean isTrustedCaller(Intent callingIntent, Context context) {
    TrustedCallerVerifier trustedCallerChecker = createTrustedCallerChecker();
    try {
      return trustedCallerChecker.verify(context, callingIntent);
    } catch (SecurityException ex) {
      errorReporter
          .get()
          .reportException("FirstPartyDisclaimerActivity_TRUSTED_CALLER_CHECK_FAILED",
            "TrustedCaller enforcement failed with exception", ex);
      return false;
    }
  }

  @SuppressLint("DirectOrcaPackageUse")
  private static TrustedCallerVerifier createTrustedCallerChecker() {
    TrustedCallerVerifier.Builder builder = TrustedCallerVerifier.newBuilder();
    builder.trustSameSignature();
    builder.trustPackages(
      AppSignatures.CORE_APPS,
      ImmutableSet.of(
        "com.facebook.katana",
        "com.facebook.wakizashi",
        "com.facebook.orca"));
    builder.trustPackages(
      AppSignatures.PHOTO_APP,
      ImmutableSet.of(
        "com.instagram.android"));
    return builder.build();
  }
}
