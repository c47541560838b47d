/*
 * Flattens an InstallParams into an Android Bundle, one entry per getter under fixed string keys.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import android.os.Bundle;

public class InstallParamsBundler {
    public static Bundle toBundle(InstallParams parameters) {
        Bundle outputBundle = new Bundle();

        outputBundle.putInt(
                "protocol_version",
                parameters.getProtocolVersion());

        outputBundle.putInt(
                "install_mode",
                parameters.getInstallMode());

        outputBundle.putLong(
                "install_flags",
                parameters.getInstallFlags());

        outputBundle.putInt(
                "install_location",
                parameters.getInstallLocation());

        outputBundle.putInt(
                "install_reason",
                parameters.getInstallReason());

        // The -1 default size is written as is, so a reader sees -1 rather than a missing key.
        outputBundle.putLong(
                "size",
                parameters.getSize());

        outputBundle.putString(
                "app_package_name",
                parameters.getPackageName());

        // The icon is added only when set, so a reader finds no app_icon key rather than a null
        // Parcelable.
        if (parameters.getAppIcon() != null) {
            outputBundle.putParcelable(
                    "app_icon",
                    parameters.getAppIcon());
        }

        // Unlike the icon and URIs, the label and package name are put even when null.
        outputBundle.putString(
                "app_label",
                parameters.getAppLabel());

        // URIs travel as their string form, and a null URI leaves the key absent.
        if (parameters.getOriginatingUri() != null) {
            outputBundle.putString(
                    "originating_uri",
                    parameters.getOriginatingUri().toString());
        }

        outputBundle.putInt(
                "originating_uid",
                parameters.getOriginatingUid());

        if (parameters.getReferrerUri() != null) {
            outputBundle.putString(
                    "referrer_uri",
                    parameters.getReferrerUri().toString());
        }

        return outputBundle;
    }
}
