/*
 * Shows a static error layout for a package and reports that package name in its analytics
 * parameters; the name travels through the fragment's arguments, is read back in onCreate, and is
 * used only for the debug log and getAnalyticsEvent.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ResourceIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams;
import com.facebook.oxygen.common.extras.Extras;

/** The fragment for error. */
public class AppInfoErrorFragment extends AppInfoBaseFragment {

    /**
     * Stays null when no arguments were set, and getAnalyticsEvent then passes null as the package
     * name.
     */
    private String packageName = null;

    public static AppInfoErrorFragment newInstance(final String packageName) {
        final AppInfoErrorFragment fragment = new AppInfoErrorFragment();
        final Bundle args = new Bundle();
        // This key must match the one read in onCreate; arguments survive fragment recreation,
        // unlike plain fields.
        args.putString("extra_package_name", packageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Extras getAnalyticsEvent() {
        return new AppInfoEventParams()
                .setPackageName(packageName)
                .build();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            packageName = bundle.getString("extra_package_name");
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view =
                inflater.inflate(ResourceIds.LayoutRes.app_info_error_fragment, container, false);
        DebugLogger.debug(
                "AppInfoErrorFragment", "Show error fragment (%s)", packageName);
        return view;
    }

    @Override
    public String getScreenName() {
        return "AppInfoErrorFragment";
    }
}
