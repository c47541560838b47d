/*
 * Base for the app-info screens: logs a fragment VIEW event in onResume and an EXIT event in
 * onPause, each named by getScreenName and attributed to the hosting activity's source name.
 * Subclasses supply getAnalyticsEvent and getScreenName. Both logEvent overloads funnel into one
 * method, which copies any given Extras into a fresh AppInfoEventParams, adds fragment details for
 * FRAGMENT events only, and hands the built result to the injected analytics logger. Click
 * listeners in this package call logEvent on a fragment to record their own events.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.fragment.InjectableFragment;

import java.util.List;

public abstract class AppInfoBaseFragment extends InjectableFragment {
  /** Implemented by activities that supply the source name for logged events. */
  public interface SourceNameProvider {
    String getSourceName();
  }

  /**
   * Resolved against this fragment when it is constructed; get() is called again for each logged
   * event.
   */
  private final Provider<AppInfoAnalyticsLogger> analyticsLoggerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_INFO_ANALYTICS_LOGGER, this);

  public abstract Extras getAnalyticsEvent();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    logEvent(
        AppInfoEvents.EventType.VIEW,
        AppInfoEvents.ComponentType.FRAGMENT,
        this.getScreenName(),
        getParentSourceName());
  }

  @Override
  public void onPause() {
    super.onPause();
    logEvent(
        AppInfoEvents.EventType.EXIT,
        AppInfoEvents.ComponentType.FRAGMENT,
        this.getScreenName(),
        getParentSourceName());
  }

  protected void logEvent(
      final AppInfoEvents.EventType eventType,
      final AppInfoEvents.ComponentType componentType,
      final String eventName,
      final String sourceName) {
    // Null parameters make the full overload start from an empty AppInfoEventParams.
    logEvent(eventType, componentType, eventName, sourceName, null);
  }

  protected void logEvent(
      final AppInfoEvents.EventType eventType,
      final AppInfoEvents.ComponentType componentType,
      final String eventName,
      final String sourceName,
      final Extras parameters) {
    final AppInfoEventParams eventParams;
    if (parameters == null) {
      eventParams = new AppInfoEventParams();
    } else {
      eventParams = new AppInfoEventParams(parameters.getMap());
    }

    // Only FRAGMENT events get the subclass's own params and position data; BUTTON, TEXT or SWITCH
    // events carry just the parameters passed in.
    if (componentType == AppInfoEvents.ComponentType.FRAGMENT) {
      // Fill details like the fragment's own parameters, its position and the previous fragment.
      eventParams.putAll(getAnalyticsEvent());

      // The fragment must be attached, because getParentFragmentManager throws otherwise; indexOf
      // gives -1 when this fragment is absent from the list.
      final List<Fragment> fragments = getParentFragmentManager().getFragments();
      final int count = fragments.size();
      final int position = fragments.indexOf(this);

      // A position of -1 means this fragment is not in the fragment list.
      eventParams.setFragmentsCount(count);
      // Visible means this fragment is last in the list: with [A, B, this], count 3 and position 2
      // give true, while -1 always gives false.
      eventParams.setFragmentVisible(position >= 0 && position == count - 1);
      eventParams.setFragmentIndex(position);

      String prevFragment = null;
      // With [A, B, this] the previous tag is B's; at position 0, or with -1 and an empty list, it
      // stays null.
      if (position > 0) {
        prevFragment = fragments.get(position - 1).getTag();
      } else if (position == -1 && count > 0) {
        // This fragment is not in the list, so the last fragment in it is the previous one.
        prevFragment = fragments.get(count - 1).getTag();
      }
      eventParams.setPrevFragment(prevFragment);
    }
    analyticsLoggerProvider.get().logEvent(eventType, componentType, eventName, sourceName,
        eventParams.build());
  }

  protected String getParentSourceName() {
    // Use the activity's source name if it provides one
    final FragmentActivity activity = getActivity();
    // getActivity is null when detached, so the instanceof check fails and the result is
    // "unknown".
    return ((activity instanceof SourceNameProvider)
        ? ((SourceNameProvider) activity).getSourceName()
        : "unknown");
  }

  public abstract String getScreenName();
}
