/*
 * Shows the preload SDK status as a list: the collector's primary PreloadSdkInfo comes first, then
 * each of its alternatives, with one row per entry. onCreateView inflates the layout and attaches
 * an empty SdkInfoAdapter. onActivityCreated, which Android runs after onCreateView, then fetches
 * the status from the injected SdkStatusCollector and hands it to that adapter. The adapter keeps
 * the entries in its own list and binds each one in getView. It fills the type, health, issue,
 * AppManager and installer rows, and hides the AppManager or installer rows when that component is
 * absent.
 */
package com.facebook.oxygen.appmanager.devex.ui.version;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.sdk.status.AppManagerInfo;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkInfoFragment extends InjectableFragment {

    /**
     * Lazy provider from the injector; the SdkStatusCollector is first requested in
     * onActivityCreated.
     */
    private final Provider<SdkStatusCollector> sdkInfoProvider =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, this);
    /**
     * Both fields are set in onCreateView. onActivityCreated relies on adapter being non-null,
     * which holds because the fragment lifecycle calls onCreateView first.
     */
    private ListView listView;
    private SdkInfoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The status is read once here, and nothing in this class refreshes the list afterwards.
        final PreloadSdkInfo holder = sdkInfoProvider.get().getPreloadSdk();
        adapter.setSdkInfo(holder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view =
                inflater.inflate(ResourceIds.LayoutRes.fragment_about, container, false);
        listView = (ListView) findView(view, ResourceIds.IdRes.list);
        // Each view creation gets a fresh, empty adapter, so a newly created view starts with zero
        // rows.
        adapter = new SdkInfoAdapter();
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Backs the list. Position 0 is the primary SDK info and later positions are its alternatives,
     * in their collection order.
     */
    private class SdkInfoAdapter extends BaseAdapter {

        private final List<PreloadSdkInfo> sdkInfos = new ArrayList<>();

        /**
         * Replaces the contents rather than appending, so calling this again does not duplicate
         * rows. For example, a holder with two alternatives gives getCount() == 3, with the holder
         * at index 0. notifyDataSetChanged makes the ListView re-query the count and rebind its
         * rows.
         */
        public void setSdkInfo(PreloadSdkInfo holder) {
            sdkInfos.clear();
            sdkInfos.add(holder);
            sdkInfos.addAll(holder.alternatives);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sdkInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return getSdkInfo(i);
        }

        public PreloadSdkInfo getSdkInfo(int i) {
            return sdkInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position itself, so ids follow positions rather than entries.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // ListView passes a recycled row when it has one, and item_sdk_list is inflated only
            // when it does not. Because rows are reused, every field below is rebound in full.
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(ResourceIds.LayoutRes.item_sdk_list, viewGroup, false);
            }

            // These lookups run on every bind because no view holder is cached on the row.
            TextView type = view.findViewById(ResourceIds.IdRes.type);
            TextView operational = view.findViewById(ResourceIds.IdRes.operational);
            TextView detectorVersion = view.findViewById(ResourceIds.IdRes.detector_version);
            TextView issues = view.findViewById(ResourceIds.IdRes.issues);

            TextView appManagerType = view.findViewById(ResourceIds.IdRes.appmanager_type);
            TextView appManagerApiLevel = view.findViewById(ResourceIds.IdRes.appmanager_api_level);
            TextView appManagerEnabled = view.findViewById(ResourceIds.IdRes.appmanager_enabled);
            TextView appManagerOrigin = view.findViewById(ResourceIds.IdRes.appmanager_origin);
            TextView appManagerVersionCode =
                    view.findViewById(ResourceIds.IdRes.appmanager_version_code);
            TextView appManagerVersionName =
                    view.findViewById(ResourceIds.IdRes.appmanager_version_name);
            TextView appManagerTargetSdk =
                    view.findViewById(ResourceIds.IdRes.appmanager_target_sdk);
            TextView appManagerPackageName =
                    view.findViewById(ResourceIds.IdRes.appmanager_package_name);

            TextView installerType = view.findViewById(ResourceIds.IdRes.installer_type);
            TextView installerApiLevel = view.findViewById(ResourceIds.IdRes.installer_api_level);
            TextView installerEnabled = view.findViewById(ResourceIds.IdRes.installer_enabled);
            TextView installerOrigin = view.findViewById(ResourceIds.IdRes.installer_origin);
            TextView installerVersionCode =
                    view.findViewById(ResourceIds.IdRes.installer_version_code);
            TextView installerVersionName =
                    view.findViewById(ResourceIds.IdRes.installer_version_name);
            TextView installerTargetSdk =
                    view.findViewById(ResourceIds.IdRes.installer_target_sdk);
            TextView installerPackageName =
                    view.findViewById(ResourceIds.IdRes.installer_package_name);
            TextView installerPrivileges =
                    view.findViewById(ResourceIds.IdRes.installer_privileges);

            final PreloadSdkInfo sdkInfo = getSdkInfo(i);

            type.setText(sdkInfo.sdkType.name());

            // Green means operational and red means not. Both branches set the colour because a
            // recycled row may still carry the other state's colour.
            if (sdkInfo.operational) {
                operational.setText("OPERATIONAL");
                operational.setTextColor(Color.rgb(0, 180, 0));
            } else {
                operational.setText("NOT OPERATIONAL");
                operational.setTextColor(Color.RED);
            }

            // algorithmVersion is concatenated as is, so a value of 3 renders as "(algorithm v3)".
            detectorVersion.setText("(algorithm v" + sdkInfo.algorithmVersion + ")");

            // Visibility is set in both branches because a recycled row may have hidden or shown
            // this view for its previous entry.
            if (sdkInfo.issues.isEmpty()) {
                issues.setVisibility(View.GONE);
            } else {
                issues.setVisibility(View.VISIBLE);

                List<String> issuesText = new ArrayList<>();
                for (PreloadSdkInfo.SdkIssue issue : sdkInfo.issues) {
                    issuesText.add(issue.name());
                }
                // Names are sorted so the text stays the same whatever order the issue collection
                // iterates in. Issues named B and A render as "Sdk issues: " followed by one
                // indented line each, A before B.
                Collections.sort(issuesText);

                StringBuilder issuesBuilder = new StringBuilder();
                issuesBuilder.append("Sdk issues: ");
                for (String t : issuesText) {
                    issuesBuilder.append("\n    " + t);
                }
                issues.setText(issuesBuilder.toString());
            }

            // Each branch sets the visibility of every AppManager row it touches, so a recycled
            // row matches this entry. The origin row is not hidden here: with no AppManager it is
            // the one row left, reading NOT INSTALLED.
            if (sdkInfo.appManagerInfo != null) {
                appManagerType.setVisibility(View.VISIBLE);
                appManagerApiLevel.setVisibility(View.VISIBLE);
                appManagerEnabled.setVisibility(View.VISIBLE);
                appManagerVersionCode.setVisibility(View.VISIBLE);
                appManagerVersionName.setVisibility(View.VISIBLE);
                appManagerTargetSdk.setVisibility(View.VISIBLE);
                appManagerPackageName.setVisibility(View.VISIBLE);

                final AppManagerInfo sdkAppManager = sdkInfo.appManagerInfo;
                appManagerApiLevel.setText("API level: " + sdkAppManager.apiLevel);
                appManagerVersionCode.setText("Version code: " + sdkAppManager.versionCode);
                appManagerVersionName.setText("Version name: " + sdkAppManager.versionName);
                appManagerTargetSdk.setText("Target sdk: " + sdkAppManager.targetSdk);
                appManagerPackageName.setText("Package: " + sdkAppManager.packageName);
                appManagerType.setText("Type: " + sdkAppManager.type.name());
                appManagerEnabled.setText(
                        "Package: " + (sdkAppManager.enabled ? "enabled" : "disabled"));
                appManagerOrigin.setText("Origin: " + sdkAppManager.origin.name());
            } else {
                appManagerOrigin.setText("NOT INSTALLED");

                appManagerType.setVisibility(View.GONE);
                appManagerEnabled.setVisibility(View.GONE);
                appManagerVersionCode.setVisibility(View.GONE);
                appManagerVersionName.setVisibility(View.GONE);
                appManagerTargetSdk.setVisibility(View.GONE);
                appManagerPackageName.setVisibility(View.GONE);
                appManagerApiLevel.setVisibility(View.GONE);
            }

            // Same pattern for the installer rows, with the privileges row added. The origin row
            // again reads NOT INSTALLED when no installer is reported.
            if (sdkInfo.installerInfo != null) {
                installerType.setVisibility(View.VISIBLE);
                installerApiLevel.setVisibility(View.VISIBLE);
                installerEnabled.setVisibility(View.VISIBLE);
                installerVersionCode.setVisibility(View.VISIBLE);
                installerVersionName.setVisibility(View.VISIBLE);
                installerTargetSdk.setVisibility(View.VISIBLE);
                installerPackageName.setVisibility(View.VISIBLE);
                installerPrivileges.setVisibility(View.VISIBLE);

                final InstallerInfo sdkInstaller = sdkInfo.installerInfo;
                installerApiLevel.setText("API level: " + sdkInstaller.version);
                installerVersionCode.setText("Version code: " + sdkInstaller.uid);
                installerVersionName.setText("Version name: " + sdkInstaller.certificate);
                installerTargetSdk.setText("Target sdk: " + sdkInstaller.targetVersion);
                installerPackageName.setText("Package: " + sdkInstaller.packageName);
                installerType.setText("Type: " + sdkInstaller.type.name());
                installerEnabled.setText(
                        "Package: " + (sdkInstaller.valid ? "enabled" : "disabled"));
                installerOrigin.setText("Origin: " + sdkInstaller.origin.name());

                // Privilege names are sorted like the issues, so the output order is fixed. An
                // empty set prints "Privileges: none" instead of a bare header.
                List<String> privilegesText = new ArrayList<>();
                for (InstallerInfo.InstallerPrivilege privilege : sdkInstaller.privileges) {
                    privilegesText.add(privilege.name());
                }
                Collections.sort(privilegesText);

                if (privilegesText.isEmpty()) {
                    installerPrivileges.setText("Privileges: none");
                } else {
                    StringBuilder privileges = new StringBuilder();
                    privileges.append("Privileges: ");
                    for (String p : privilegesText) {
                        privileges.append("\n    ").append(p);
                    }

                    installerPrivileges.setText(privileges.toString());
                }
            } else {
                installerOrigin.setText("NOT INSTALLED");

                installerType.setVisibility(View.GONE);
                installerEnabled.setVisibility(View.GONE);
                installerVersionCode.setVisibility(View.GONE);
                installerVersionName.setVisibility(View.GONE);
                installerTargetSdk.setVisibility(View.GONE);
                installerPackageName.setVisibility(View.GONE);
                installerApiLevel.setVisibility(View.GONE);
                installerPrivileges.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
