/*
 * Serves read-only attribution data as a content provider, routing each query through the
 * UriMatcher built in onInitialize. The root path returns one JSON string built from package
 * versions, SIM and network operators, birthday timestamps, device ID and partner ID. "device_id"
 * returns just the device ID, and "attribution_info" returns device ID, restricted flag and
 * optional partner ID as separate columns. Every result is a one-row MatrixCursor built fresh for
 * that query. Insert, update and delete throw, and each caller check first reruns the signature
 * whitelist verification.
 */
package com.facebook.oxygen.appmanager.configuration.attribution;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.preloads.sdk.firstparty.attribution.AttributionContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Optional;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner attribution details collected within oxygen and packaged in a form of a json string
 * or values under cursor columns.
 */
public class AttributionProvider extends AbstractContentProvider {
    /**
     * Dependencies are held as providers and fetched through get() at each point of use.
     */
    private final Provider<PackageManager> packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
    private final Provider<SignatureWhitelist> signatureWhitelist = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIGNATURE_WHITELIST_ID, this);
    private final Provider<SimTracker> simInfoManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, this);
    private final Provider<BirthdayTracker> birthdayTracker = InjectorRegistry.getProvider(BindingIds.BindingKeys.BIRTHDAY_TRACKER, this);
    private final Provider<ErrorLogger> errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
    private final Provider<FactorySettingsStorage> factorySettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, this);
    private final Provider<TelephonyManager> telephonyManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.TELEPHONY_MANAGER, this);
    private final Provider<RestrictedModeController> restrictedMode = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this);

    private UriMatcher uriMatcher;

    @Override
    protected void onInitialize() {
        DebugLogger.debug("PartnerAttributionProvider", "onInitialize()");
        // NO_MATCH makes unregistered URIs match as -1, which falls to the default branch in
        // queryInternal; the codes 1, 2 and 3 must stay in step with that switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path registers the bare authority, so only the URI with no path segments maps to
        // code 1.
        uriMatcher.addURI(AttributionContract.AUTHORITY, null, 1);
        uriMatcher.addURI(AttributionContract.AUTHORITY, "device_id", 2);
        uriMatcher.addURI(AttributionContract.AUTHORITY, "attribution_info", 3);
    }

    @Override
    protected boolean isCallerAllowed() {
        DebugLogger.debug("PartnerAttributionProvider", "onEnforcePermissions()");
        signatureWhitelist.get().refresh();
        return true;
    }

    /**
     * Failures while reading package details are caught as Throwable and logged, so the SIM,
     * network, birthday and ID fields are still added. A JSONException from the later puts
     * propagates to queryAttributionInfo.
     */
    private String buildAttributionJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            addOxygenPackagesDetail(json);
        } catch (Throwable e) {
            errorLogger.get().logError("PartnerAttributionProvider", e);
        }

        // A missing SIM record is written as the literal string "null", not as a JSON null, so
        // both keys are always present.
        Optional<SimInfo> optFirstSim = simInfoManager.get().getFirstSim();
        if (optFirstSim.isPresent()) {
            json.put("first_sim_mccmnc", optFirstSim.get().operator);
            json.put("first_sim_name", optFirstSim.get().operatorName);
        } else {
            json.put("first_sim_mccmnc", "null");
            json.put("first_sim_name", "null");
        }

        Optional<SimInfo> optLatestSim = simInfoManager.get().getLatestSim();
        if (optLatestSim.isPresent()) {
            json.put("latest_sim_mccmnc", optLatestSim.get().operator);
            json.put("latest_sim_name", optLatestSim.get().operatorName);
        } else {
            json.put("latest_sim_mccmnc", "null");
            json.put("latest_sim_name", "null");
        }

        String networkOperator = telephonyManager.get().getNetworkOperator();
        String networkOperatorName = telephonyManager.get().getNetworkOperatorName();
        json.put("network_mccmnc", networkOperator);
        json.put("network_name", networkOperatorName);

        // Both timestamps are 0 when BirthdayTracker has never recorded them.
        long birthday = birthdayTracker.get().getBirthday();
        long smartBirthday = birthdayTracker.get().getSmartBirthdayTimestamp();
        json.put("birthdate", birthday);
        json.put("smart_birthdate", smartBirthday);

        String deviceId = (String) InjectorRegistry.getInstance(BindingIds.BindingKeys.DEVICE_ID, getContext());
        json.put("installation_id", deviceId);

        // An absent partner ID falls back to the string "null" here, whereas queryPeriodicInfo
        // drops the column instead.
        String partnerId = factorySettings.get().getSettings().getPartnerId().or("null");
        json.put("partner_id", partnerId);

        return json.toString();
    }

    private void addOxygenPackagesDetail(JSONObject json) throws JSONException {
        JSONObject packages = new JSONObject();
        addPackageVersion(packages, SdkConstants.APP_MANAGER_PACKAGE);
        addPackageVersion(packages, SdkConstants.INSTALLER_PACKAGE);
        json.put("oxygen_packages_detail", packages);
    }

    /**
     * Stores a nested object under the package name. For a package that is not installed,
     * version_code is -1. Because org.json's put with a null value removes the key, version_name
     * is left out, giving {"<package>": {"version_code": -1}}.
     */
    private void addPackageVersion(JSONObject json, String packageName) throws JSONException {
        JSONObject version = new JSONObject();
        try {
            PackageInfo info = packageManager.get().getPackageInfo(packageName, 0);
            version.put("version_code", info.versionCode);
            version.put("version_name", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.put("version_code", -1);
            version.put("version_name", null);
        }
        json.put(packageName, version);
    }

    @Override
    protected String getTypeInternal(Uri uri) {
        return null;
    }

    @Override
    protected Cursor queryInternal(Uri uri,
                                   String[] projection,
                                   String selection,
                                   String[] selectionArgs,
                                   String sortOrder) {
        Cursor cursor;
        // URIs with no registered path end in IllegalArgumentException, not an empty cursor.
        int match = uriMatcher.match(uri);
        DebugLogger.verbose("PartnerAttributionProvider", "doQuery() uri:%s, match:%d", uri.toString(), match);
        switch (match) {
            case 1: // root
                cursor = queryAttributionInfo();
                break;
            case 2: // device_id
                cursor = queryDeviceId();
                break;
            case 3: // attribution_info
                cursor = queryPeriodicInfo();
                break;
            default:
                throw new IllegalArgumentException("Unsupported: " + uri.toString());
        }
        return cursor;
    }

    /**
     * Wraps the JSON in a single "attribution_json" column. If building it throws JSONException,
     * the error is logged and null is returned instead of a cursor.
     */
    private Cursor queryAttributionInfo() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"attribution_json"});
        try {
            String attributionString = buildAttributionJson();
            cursor.addRow(new Object[]{attributionString});
            DebugLogger.verbose("PartnerAttributionProvider", "doQueryForAttributionInfo() attributionString: %s", attributionString);
            return cursor;
        } catch (JSONException e) {
            errorLogger.get().logError("PartnerAttributionProvider", e);
            return null;
        }
    }

    private Cursor queryDeviceId() {
        // Reuses the "attribution_json" column name, so a reader of that column gets the device ID
        // from this path and the JSON from the root path.
        MatrixCursor cursor = new MatrixCursor(new String[]{"attribution_json"});
        String deviceId = (String) InjectorRegistry.getInstance(BindingIds.BindingKeys.DEVICE_ID, getContext());
        cursor.addRow(new Object[]{deviceId});
        DebugLogger.verbose("PartnerAttributionProvider", "doQueryForDeviceId() deviceId: %s", deviceId);
        return cursor;
    }

    /**
     * Builds the column list and the row values in the same order, so they line up. With a partner
     * ID present, the columns are device_id, is_restricted and partner_id with values such as (id,
     * 0, "p"); without it, only the first two columns are used. The restricted flag is encoded as
     * 1 or 0.
     */
    private Cursor queryPeriodicInfo() {
        String deviceId = (String) InjectorRegistry.getInstance(BindingIds.BindingKeys.DEVICE_ID, getContext());
        Optional<String> optPartnerId = factorySettings.get().getSettings().getPartnerId();
        int isRestricted = restrictedMode.get().isRestricted() ? 1 : 0;

        ArrayList<String> projection = new ArrayList<>(Arrays.asList("device_id", "is_restricted"));
        if (optPartnerId.isPresent()) {
            projection.add("partner_id");
        }
        MatrixCursor cursor = new MatrixCursor(projection.toArray(new String[projection.size()]));
        ArrayList<Serializable> cursorRow = new ArrayList<>(Arrays.asList(deviceId, isRestricted));

        DebugLogger.verbose("PartnerAttributionProvider", "doQueryForPeriodicInfo() deviceId: %s", deviceId);
        DebugLogger.verbose("PartnerAttributionProvider", "doQueryForPeriodicInfo() isRestrict: %s", isRestricted);

        if (optPartnerId.isPresent()) {
            String partnerId = optPartnerId.get();
            cursorRow.add(partnerId);
            DebugLogger.verbose("PartnerAttributionProvider", "doQueryForPeriodicInfo() partnerId: %s", partnerId);
        }

        // MatrixCursor.addRow requires as many values as columns; both lists grow only under the
        // same partner-ID check.
        cursor.addRow(cursorRow);

        return cursor;
    }

    @Override
    protected Uri insertInternal(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void dumpUnchecked(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append("restricted mode: " + restrictedMode.get().isRestricted() + "\n");
    }
}
