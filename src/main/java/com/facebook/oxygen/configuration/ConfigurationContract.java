package com.facebook.oxygen.configuration;

import android.net.Uri;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/** Contract class exposing URIs and table contents for Device Configuration on device*/
@Nullsafe(value = Nullsafe.Mode.LOCAL)
public class ConfigurationContract {

    /** URI authority string */
    public static final String authority = SdkConstants.BASE_AUTHORITY + ".configuration";

    /** URI for content provider exposing device id and feature toggle status */
    public static final Uri contentUri = new Uri.Builder()
            .scheme("content")
            .authority(authority)
            .build();

    /** Setting keys exposed by the content provider */
    public static class SettingKeys {

        /**
         * The string values, not the field names, are the keys sent to the provider at contentUri.
         * The provider must use the same strings, so a field can be renamed freely but a value
         * cannot.
         */
        public static String fbnsKillSwitch = "fbns_kill_switch";
        public static String servicesSupportStackRollout = "services_support_stack_rollout";
        public static String privApiKillSwitch = "priv_api_kill_switch";
        public static String identityKillSwitch =  "identity_kill_switch";
        public static String deviceId = "device_id";
        public static String restrictedMode = "restricted_mode";

    }

}
