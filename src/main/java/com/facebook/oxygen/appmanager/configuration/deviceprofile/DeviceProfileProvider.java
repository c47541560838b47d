/*
 * Gathers device, SIM, display, GPU, ABI, feature, library, OS, memory, partner and
 * preload-snapshot facts into an ordered string map and stamps it with a SHA-1 hash. Every call to
 * getProfile builds a new map from the injected services; nothing is cached. Entries go into a
 * LinkedHashMap in a fixed order, so identical device state yields an identical string and
 * therefore an identical hash. Some keys are conditional: width and height need a display,
 * tos_state needs exit to be allowed, and the snapshot keys need a stored snapshot.
 */
package com.facebook.oxygen.appmanager.configuration.deviceprofile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.facebook.oxygen.appmanager.configuration.preloadstate.SnapshotStore;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.system.DisplayUtils;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Builds the device profile.
 */
public class DeviceProfileProvider {

    public static final DeviceProfileProvider create(InjectionContext injectionContext, Object injectableSource) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new DeviceProfileProvider(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    private final Provider<PackageManager> packageManager;
    private final Provider<ActivityManager> activityManager;
    private final Provider<FactorySettingsStorage> deviceSettings;
    private final Provider<SimTracker> simInfoProvider;
    private final Provider<RestrictedModeController> restrictedModeStore;
    private final Provider<SnapshotStore> preloadStateStore;
    private final Provider<BirthdayTracker> appManagerConfig;
    private final Provider<String> deviceIdProvider;
    private final Provider<Context> context;

    private InjectionContext mInjectionContext;

    public DeviceProfileProvider(InjectionContext injectionContext) {
        // The child context is created first because every lazy lookup below is scoped to it.
        this.mInjectionContext = new InjectionContext(0, injectionContext);
        this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, mInjectionContext);
        this.activityManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_MANAGER, mInjectionContext);
        this.deviceSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, mInjectionContext);
        this.deviceIdProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVICE_ID, mInjectionContext);
        this.simInfoProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SIM_TRACKER, mInjectionContext);
        this.restrictedModeStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, mInjectionContext);
        this.preloadStateStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.SNAPSHOT_STORE_ID, mInjectionContext);
        this.appManagerConfig = InjectorRegistry.getLazy(BindingIds.BindingKeys.BIRTHDAY_TRACKER, mInjectionContext);
        this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, mInjectionContext);
    }

    public DeviceProfileData getProfile() {
        // No caching: each caller, such as the dumper, gets a freshly built map and hash.
        return buildProfile();
    }

    private DeviceProfileData buildProfile() {
        final Map<String, String> data = new LinkedHashMap<>();
        data.put("device_id", deviceIdProvider.get());
        data.put("device_model", Build.MODEL);
        data.put("device_brand", Build.BRAND);
        data.put("device_device_name", Build.DEVICE);
        data.put("device_manufacturer", Build.MANUFACTURER);
        data.put("device_product_name", Build.PRODUCT);
        data.put("device_board", Build.BOARD);

        // An absent SIM is reported with the literal string "null" for both the mcc/mnc and the
        // name, so all four SIM keys are always present.
        SimInfo nullSim = new SimInfo("null", "null");
        Optional<SimInfo> firstSim = simInfoProvider.get().getFirstSim();
        data.put("first_sim_mccmnc", firstSim.or(nullSim).operator);
        data.put("first_sim_name", firstSim.or(nullSim).operatorName);
        Optional<SimInfo> latestSim = simInfoProvider.get().getLatestSim();
        data.put("latest_sim_mccmnc", latestSim.or(nullSim).operator);
        data.put("latest_sim_name", latestSim.or(nullSim).operatorName);

        final int dpi = DisplayUtils.getDensityDpi(context.get());

        data.put("dpi", Integer.toString(dpi));

        final Display display = DisplayUtils.getDisplay(context.get());
        if (display != null) {
            final DisplayMetrics metrics = DisplayUtils.getDisplayMetrics2(context.get());
            // Example: 1080 px at 420 dpi gives 1080 * 160 / 420 = 411 dp after integer
            // truncation.
            int width = scaleToDp(metrics.widthPixels, dpi);
            int height = scaleToDp(metrics.heightPixels, dpi);
            // Handle the flip
            switch (display.getRotation()) {
                // For a quarter or three-quarter turn the scaled height is stored as width and the
                // scaled width as height; any other rotation keeps them as measured.
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    data.put("width", Integer.toString(height));
                    data.put("height", Integer.toString(width));
                    break;
                default:
                    data.put("width", Integer.toString(width));
                    data.put("height", Integer.toString(height));
            }
        }

        // OpenGl ES version.
        data.put(
                "opengles_version",
                Integer.toString(activityManager.get().getDeviceConfigurationInfo().reqGlEsVersion));

        // Supported Abis.
        final JSONArray abis = new JSONArray();
        // ABIs keep the platform's order and are stored as one JSON array string such as
        // ["arm64-v8a","armeabi-v7a"].
        for (String abi : Build.SUPPORTED_ABIS) {
            abis.put(abi);
        }
        data.put("abis", abis.toString());

        // Device features.
        final JSONArray features = new JSONArray();
        for (FeatureInfo featureInfo : packageManager.get().getSystemAvailableFeatures()) {
            // A FeatureInfo with a null name describes the OpenGL ES requirement rather than a
            // named feature, so it is skipped; the GL version is already recorded under
            // opengles_version.
            if (featureInfo.name != null) {
                // Starting from API level 24 the version field is defined
                // for all platform features
                final int version = (Build.VERSION.SDK_INT >= 24) ? featureInfo.version : 0;
                // Each feature becomes "name:version", for example "android.hardware.camera:0"
                // below API level 24.
                features.put(featureInfo.name + ':' + version);
            }
        }
        data.put("features", features.toString());

        // Shared Libraries.
        data.put(
                "libraries",
                new JSONArray(Arrays.asList(packageManager.get().getSystemSharedLibraryNames())).toString());

        data.put("os_name", "android");
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("api_level", Integer.toString(Build.VERSION.SDK_INT));

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.get().getMemoryInfo(memoryInfo);
        // totalMem is in bytes; dividing by 1024 * 1024 gives whole mebibytes, truncated, so
        // 3,221,225,472 bytes becomes 3072.
        data.put("total_memory", Long.toString(memoryInfo.totalMem / (1024 * 1024)));
        // A missing partner id is stored as the string "null" so the key is always present.
        data.put("partner_id", deviceSettings.get().getSettings().getPartnerId().or("null"));

        // tos_state is only added when exit is allowed; otherwise the key is left out entirely
        // rather than given another value.
        if (restrictedModeStore.get().isExitAllowed()) {
            data.put("tos_state", "post");
        }

        // The five snapshot keys exist only when a snapshot is stored, so profiles with and
        // without one produce different strings and hashes.
        if (preloadStateStore.get().hasSnapshot()) {
            String rt = preloadStateStore.get().getRadioType();
            data.put("snapshot", preloadStateStore.get().getSnapshot());
            data.put(
                    "am_birthday",
                    String.valueOf(appManagerConfig.get().getSmartBirthdayTimestamp())
            );
            data.put(
                    "first_snapshot_on_this_device",
                    String.valueOf(preloadStateStore.get().isFirstSnapshot())
            );
            // A null radio type is written as the string "null", matching the other placeholders.
            data.put("snapshot_create_radio_type", rt == null ? "null" : rt);
            data.put("snapshot_create_time", String.valueOf(preloadStateStore.get().getCreateTime()));
        }

        // The hash is taken before the "hash" key is added, so it covers every other entry in
        // insertion order; getBytes uses the platform default charset.
        final String hash = HashUtil.sha1Base64(data.toString().getBytes());
        data.put("hash", hash);
        return new DeviceProfileData(hash, data);
    }

    private static int scaleToDp(int px, int dpi) {
        // Converts pixels to dp against the 160 dpi baseline; integer division truncates, and dpi
        // must be nonzero.
        return px * 160 / dpi;
    }
}
