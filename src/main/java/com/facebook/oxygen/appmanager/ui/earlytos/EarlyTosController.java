/*
 * Supplies the early-TOS screens with their text and click handling, and sends their analytics.
 * buildTosSpannable fills a string resource with three HTML links, parses it, and replaces every
 * URLSpan with an EarlyTosLinkSpan that logs an event when tapped. createAcceptListener returns
 * the accept-button handler, which consults the early TOS state. Both paths report through
 * logEvent, which adds the package, locale, optional flow id and the caller's extras. The logger,
 * URL builder and state come from lazy providers, so each is resolved only on first get().
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;

import com.facebook.ResourceIds;
import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.util.locale.LocaleUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

public class EarlyTosController {
  private InjectionContext injectionContext;
  private final Provider<AnalyticsLogger> analyticsLoggerProvider;
  private final Provider<TosUrlBuilder> urlBuilderProvider;
  final Provider<EarlyTosState> tosStateProvider;

  /**
   * Builds a controller inside the injector scope of the given context. The finally block exits
   * that scope even when construction throws. The caller argument is not read.
   */
  public static final EarlyTosController getInstance(InjectionContext injectionContext2, Object caller) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new EarlyTosController(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public EarlyTosController(InjectionContext injectionContext2) {
    // Wraps the passed context in a child context. The three providers below are bound to it and
    // resolve nothing until get() is called.
    this.injectionContext = new InjectionContext(0, injectionContext2);
    this.analyticsLoggerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    this.urlBuilderProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.TOS_URL_BUILDER, injectionContext);
    this.tosStateProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.EARLY_TOS_STATE, injectionContext);
  }

  /**
   * Builds the TOS text for the given app, with each link wrapped so that clicks on it are logged.
   */
  public Spannable buildTosSpannable(final Context context, AppDetails appDetails, String flowUuid) {
    String html = buildTosText(context, appDetails);

    // Html.fromHtml turns the anchor tags into URLSpans. Copying the result into a SpannableString
    // lets those spans be removed and replaced.
    SpannableString spannable = new SpannableString(Html.fromHtml(html));
    // This is the text length, so the query below covers every span in the whole text.
    int spanCount = spannable.length();
    for (URLSpan span : spannable.getSpans(0, spanCount, URLSpan.class)) {
      int spanStart = spannable.getSpanStart(span);
      int spanEnd = spannable.getSpanEnd(span);
      int spanFlags = spannable.getSpanFlags(span);
      // The old span is removed before the wrapper is set with the same start, end and flags. The
      // link keeps its range, and only the logging span remains over it.
      spannable.removeSpan(span);
      URLSpan wrappedUrlSpan = wrapLinkSpan(span, context, appDetails, flowUuid);
      spannable.setSpan(wrappedUrlSpan, spanStart, spanEnd, spanFlags);
    }

    return spannable;
  }

  /**
   * Picks the template and the terms label by package. The two package names checked here get
   * their own variants, and any other package gets the default ones.
   */
  private String buildTosText(final Context context, AppDetails appDetails) {
    int textRawResId;
    String linkTermsString;
    if ("com.instagram.android".equals(appDetails.getPackageName()) ||
        "com.instagram.lite".equals(appDetails.getPackageName())) {
      textRawResId = ResourceIds.StringRes.tos_dialog_ig_text;
      linkTermsString = context.getString(ResourceIds.StringRes.tos_dialog_ig_text_terms);
    } else {
      textRawResId = ResourceIds.StringRes.tos_dialog_text;
      linkTermsString = context.getString(ResourceIds.StringRes.tos_dialog_text_terms);
    }

    // The template takes three formatted links in order: terms, privacy and learn-more. Each is
    // html_url_link_builder filled with a URL and its label. The URLs come from the app's
    // subtitle, title and icon URL fields, each passed through appendTrackingParams with ref
    // stubEarlyTOS. A null field yields an empty URL.
    String html = context.getString(textRawResId,
        context.getString(
            ResourceIds.StringRes.html_url_link_builder,
            urlBuilderProvider.get().appendTrackingParams(appDetails.getSubtitle(), "stubEarlyTOS"),
            linkTermsString),
        context.getString(
          ResourceIds.StringRes.html_url_link_builder,
            urlBuilderProvider.get().appendTrackingParams(appDetails.getTitle(), "stubEarlyTOS"),
            context.getString(ResourceIds.StringRes.tos_dialog_text_privacy)),
        context.getString(
          ResourceIds.StringRes.html_url_link_builder,
            urlBuilderProvider.get().appendTrackingParams(appDetails.getIconUrl(), "stubEarlyTOS"),
            context.getString(ResourceIds.StringRes.tos_dialog_text_learnmore)));

    return html;
  }

  private URLSpan wrapLinkSpan(final URLSpan urlSpan,
      Context context,
      AppDetails appDetails,
      String flowUuid) {
    String rawUrl = urlSpan.getURL();
    // The URL is passed twice: once to the URLSpan superclass, which opens it, and once as the
    // value logged on tap.
    return new EarlyTosLinkSpan(this, rawUrl, rawUrl, context, appDetails, flowUuid);
  }

  public void logEvent(
      EventType event,
      ImmutableMap<String, String> extras,
      Context context,
      AppDetails appDetails,
      String flowUuid) {
    EventBuilder
        analyticsLogger =
        analyticsLoggerProvider.get().log(event);
    // Unsampled events return before any parameter is added, so nothing is sent for them.
    if (!analyticsLogger.isSampled()) {
      return;
    }
    analyticsLogger.addParam("package_name", appDetails.getPackageName());
    analyticsLogger
        .addParam("current_locale", LocaleUtils.getLocale(context).toString());
    // The flow id is optional here; a null id just leaves out the uuid parameter.
    if (flowUuid != null) {
      analyticsLogger.addParam("uuid", flowUuid);
    }
    // Extras are added after the fixed parameters. The fragments pass an empty map, which adds
    // none, while link taps add url_pressed.
    Iterator<Map.Entry<String, String>> iterator = extras.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      analyticsLogger.addParam(entry.getKey(), entry.getValue());
    }
    analyticsLogger.log();
  }

  /**
   * Gives the dialog its accept handler. The listener keeps this controller so it can reach the
   * state provider and logEvent.
   */
  protected View.OnClickListener createAcceptListener(
      ImmutableMap<String, String> logMetadata,
      Context context,
      AppDetails appDetails,
      String flowUuid,
      EarlyTosCallbacks callbacks) {
    return new EarlyTosAcceptClickListener(
        this,
        appDetails,
        logMetadata,
        context,
        flowUuid,
        callbacks
    );
  }
}
