package com.facebook.oxygen.appmanager.protocol.constants;

public class ProtocolConstants {

  /**
   * Wire values match case-insensitively in fromString, so each mValue must stay distinct ignoring
   * case.
   */
  public enum UpdateRuleType {
    INT_METADATA("int_metadata"),
    PROVIDER("provider"),
    INT_ARRAY_METADATA("int_array_metadata"),
    STR_METADATA("str_metadata");

    private final String mValue;

    UpdateRuleType(String value) {
      mValue = value;
    }

    /**
     * Maps a server string to its type, e.g. "PROVIDER" or "provider" to PROVIDER. A null or
     * unknown value matches nothing and throws IllegalArgumentException instead of returning null.
     */
    public static UpdateRuleType fromString(String value) {
      for (UpdateRuleType updateRuleType : UpdateRuleType.values()) {
        if (updateRuleType.mValue.equalsIgnoreCase(value)) {
          return updateRuleType;
        }
      }
      throw new IllegalArgumentException(
          "Unknown update rule property type with value " + value);
    }
  }

  /**
   * Comparison operators of an update rule. getValue returns the short wire form, e.g. "neq" for
   * NOT_EQUALS.
   */
  public enum UpdateRulePropertyCheck {
    LESS_THAN("lt"),
    LESS_OR_EQUAL("le"),
    GREATER_THAN("gt"),
    GREATER_OR_EQUAL("ge"),
    EQUALS("eq"),
    NOT_EQUALS("neq"),
    TRUE("true"),
    FALSE("false");

    private final String mValue;

    UpdateRulePropertyCheck(String value) {
      mValue = value;
    }

    public String getValue() {
      return mValue;
    }

    /**
     * Case-insensitive, e.g. "GE" gives GREATER_OR_EQUAL. A null or unrecognised value throws
     * IllegalArgumentException.
     */
    public static UpdateRulePropertyCheck fromString(String value) {
      for (UpdateRulePropertyCheck updateRulePropertyCheck : UpdateRulePropertyCheck.values()) {
        if (updateRulePropertyCheck.mValue.equalsIgnoreCase(value)) {
          return updateRulePropertyCheck;
        }
      }
      throw new IllegalArgumentException(
          "Unknown update rule property check with value " + value);
    }
  }

  /**
   * Field names requested from and read back out of graph responses. The strings are part of the
   * protocol, so renaming a value changes what the server is asked for.
   */
  public static class GraphApiFields {
    // Top-level managed devices structure
    public static final String ELIGIBILITY_TOKEN = "eligibility_token";
    public static final String CONTRACT = "contract";
    public static final String MANAGED_APPS = "managed_apps";

    // Top-level app updates structure
    public static final String UPDATES = "updates";

    public static final String UPDATE_INTERVAL = "update_interval";

    public static final String SYNCED = "synced";
    public static final String THIRD_PARTY_UPDATE = "3rd_party_updates";
    public static final String INITIAL_DISTRIBUTION_INSTALL = "initial_distribution_install";

    public static final String FIELDS = "fields";

    // Native SSO keys mapping
    public static final String NATIVE_SSO_T1 = "t1";
    public static final String NATIVE_SSO_T2 = "t2";
    /**
     * Comma-joined NATIVE_SSO_T1 and NATIVE_SSO_T2. Keep it in step if either key changes.
     */
    public static final String NATIVE_SSO_TOKENS = "t1,t2";
    public static final String STUB_MAPPING = "stub2app_map";

    // DirectInstall
    public static final String DIRECT_INSTALL = "direct_install";

    /**
     * Field set of the node named by RELEASE_NODE.ARTIFACT through its NodeClass annotation.
     */
    public static class ARTIFACT_NODE {
      // Intrinsic fields of artifact node
      public static final String SIGNATURE = "signature";
      public static final String CPU_ABI = "cpu_abi";
      public static final String MIN_SDK = "min_sdk";
      public static final String TARGET_SDK = "target_sdk";

      // Optional fields of artifact node
      @OptionalField public static final String PERMISSIONS = "permissions";
      @OptionalField public static final String APP_ICON = "application_icon";
      @OptionalField public static final String APP_NAME = "application_name";
    }

    public static class MODULE_NODE {
      public static final String SPLIT_NAME = "split_name";
      public static final String FILE_SECURE_CHECKSUM = "file_secure_checksum";
      public static final String DOWNLOAD_URI = "download_uri";
      public static final String REVISION_CODE = "revision_code";
      public static final String EXTERNAL_SIGNATURES = "ext_signs";
    }

    public static class COMPRESSED_BINARY_NODE {
      // Intrinsic fields of compressed_binary node
      public static final String DOWNLOAD_URI = "download_uri";
      public static final String HASH = "hash";
      public static final String FILE_SIZE = "file_size";
      public static final String ALGORITHM = "algorithm";
    }

    public static class CONTRACT_NODE {
      public static final String NAME = "name";
      public static final String UUID = "uuid";
      public static final String MANAGED_APPS_HASH = "managed_apps_hash";
      /**
       * Dotted form whose prefix is the MANAGED_APPS value. Keep the two in step if that field is
       * renamed.
       */
      public static final String MANAGED_APPS_HASH_VALUE = "managed_apps.hash";
      public static final String NEEDS_FBNS = "needs_fbns";
    }

    /**
     * APP_VERSION_CODE and PACKAGE_NAME use the same strings as in Response, but DOWNLOAD_URI
     * ("download_uri") and Response.DOWNLOAD_URL ("download_url") differ and are not
     * interchangeable.
     */
    public static class RELEASE_NODE {
      public static final String APP_VERSION_CODE = "release_number";
      public static final String APP_VERSION_NAME = "version_name";
      public static final String ALLOWED_NETWORKS = "allowed_networks";
      public static final String CLIENT_ACTION = "client_action";
      public static final String SAFE_MODE = "safe_mode";
      public static final String RELEASE_CHANNEL = "release_channel";

      // File fields
      public static final String DOWNLOAD_URI = "download_uri";
      public static final String PACKAGE_NAME = "release_package";
      public static final String FILE_SECURE_CHECKSUM = "file_secure_checksum";
      public static final String EXTERNAL_SIGNATURES = "ext_signs";
      public static final String FILE_NAME = "file_name";
      public static final String FILE_SIZE = "file_size";
      public static final String FILE_MIME_TYPE = "file_mime";
      public static final String OZONE_SIGNATURE = "ozone_sign";

      // Optional fields
      @OptionalField public static final String IS_FREE = "is_free";
      @OptionalField public static final String UPDATE_CONTROL_RULES_OVERRIDE = "update_control_rules_override";

      @OptionalField public static final String OXYGEN_MANIFEST_METADATA = "oxygen_manifest_metadata";

      public static final String PUBLISH_DATE = "publish_date";

      // Sub-nodes of the release node
      @NodeClass(nodeClass = ARTIFACT_NODE.class)
      public static final String ARTIFACT = "artifact";

      /**
       * Sub-nodes carry their field set in NodeClass and, where they accept arguments, their
       * parameter set in ParamsClass. Both are kept at runtime so they can be read by reflection.
       * ARTIFACT takes no parameters.
       */
      @NodeClass(nodeClass = COMPRESSED_BINARY_NODE.class)
      @ParamsClass(paramsClass = GraphApiParams.COMPRESSION_ALGORITHMS_PARAMS.class)
      public static final String COMPRESSED_BINARY = "compressed_binary";

      @NodeClass(nodeClass = MODULE_NODE.class)
      @ParamsClass(paramsClass = GraphApiParams.MODULES_PARAMS.class)
      public static final String MODULES = "modules";
    }

    public static class UPDATE_RULE {
      public static final String RULE_TYPE = "rule_type";
      public static final String PROPERTY_NAME = "property_name";
      public static final String PROPERTY_CHECK = "property_check";
    }

    public static class ELIGIBILITY_TOKEN_NODE {
      public static final String TOKEN = "token";
      public static final String EXPIRATION = "expiration";
      public static final String IS_ELIGIBLE = "is_eligible";
    }
  }

  /**
   * asInt gives the integer used on the wire, 1 to 4. Changing a value changes how stored or
   * received numbers decode.
   */
  public enum DownloadNetworks {
    /**
     * Allow downloading release artifact only when on mobile networks.
     */
    MOBILE(1),

    /**
     * Allow downloading release artifact only when on Wi-Fi networks.
     */
    WIFI(2),

    /**
     * Allow downloading release artifact over any networks.
     */
    ALL(3),

    /**
     * Allow downloading release artifact over mobile networks, after user consent.
     */
    MOBILE_WITH_USER_CONSENT(4);

    private final int value;

    DownloadNetworks(int value) {
      this.value = value;
    }

    public int asInt() {
      return value;
    }

    /**
     * Returns the default download network.
     */
    public static DownloadNetworks getDefault() {
      return WIFI;
    }

    /**
     * Returns the network with the given value, or WIFI if none matches.
     */
    public static DownloadNetworks fromInt(int value) {
      for (DownloadNetworks networks : DownloadNetworks.values()) {
        if (networks.value == value) {
          return networks;
        }
      }
      return WIFI;
    }
  }

  public enum ClientAction {

    /**
     * Performing the update requires explicit user approval.
     */
    UPDATE_EXPLICIT_APPROVAL(1),

    /**
     * The update will be performed automatically, without explicit user approval.
     */
    UPDATE_AUTO_APPROVAL(2),

    /**
     * The matching application will skip updates.
     */
    UPDATE_NO_APPROVAL(3);

    private final int value;

    ClientAction(int value) {
      this.value = value;
    }

    public int asInt() {
      return value;
    }

    /**
     * Returns the default client action
     */
    public static ClientAction getDefault() {
      return UPDATE_EXPLICIT_APPROVAL;
    }

    /**
     * Returns the action with the given value, or the default action if none matches.
     */
    public static ClientAction fromInt(int value) {
      for (ClientAction action : ClientAction.values()) {
        if (action.value == value) {
          return action;
        }
      }
      return getDefault();
    }
  }

  /**
   * The release query flows, which define the "context" of the release query being made.
   */
  public enum ReleaseQueryFlow {
    STUB_INSTALL("stub_install"),
    NEKO_INSTALL("neko_install"),
    WEB_INSTALL("web_install"),
    MODULE_INSTALL("module_install"),
    PREFETCHED_APK_INSTALL("prefetched_apk_install"),
    UPDATE("update"),
    /**
     * Singular "3rd_party_update", unlike the plural GraphApiFields.THIRD_PARTY_UPDATE field name.
     */
    THIRD_PARTY_UPDATE("3rd_party_update"),
    INITIAL_DISTRIBUTION_INSTALL("initial_distribution_install"),
    HOME_DETAILS("home_details"),
    DEBUG("debug");

    private final String mName;

    private ReleaseQueryFlow(String name) {
      mName = name;
    }

    /**
     * Returns the string to send to the server for this flow.
     */
    public String protocolName() {
      return mName;
    }
  }

  public static class Method {

    /**
     * Method to pull in the metadata of the managed devices structure.
     */
    public static final String MOBILE_RELEASE_DEVICE = "mobile_release_device";

    /**
     * Method to pull in metadata related to app updates.
     */
    public static final String MOBILE_RELEASE_UPDATES = "mobile_release_updates";
  }

  public static class Request {

    /**
     * The Android package name of the app.
     */
    public static final String PACKAGE_NAME = "package_name";

    /**
     * The current application version code.
     */
    public static final String VERSION = "version";

    /**
     * Current signature of the application.
     */
    public static final String SIGNATURE = "signature";

    /**
     * The filter type of the request.
     */
    public static final String TYPE = "filter_type";

    /**
     * The checksum of the device profile for which the client has the metadata.
     */
    public static final String GRAPHAPI_DEVICEPROFILE_HASH = "checksum";

    /**
     * Indicates if the app has been updated since its factory version.
     */
    public static final String IS_UPDATED = "is_updated";

    /**
     * Indicates the app is currently a preloaded (system) app.
     */
    public static final String IS_PRELOADED = "is_preloaded";

    /**
     * Indicates the apk tag the app currently has.
     */
    public static final String APK_TAG = "apk_tag";

    /**
     * The rollout token of the request.
     */
    public static final String ROLLOUT_TOKEN = "rollout_token";

    /**
     * Indicates what flow we are going through.
     */
    public static final String QUERY_FLOW = "flow";

    /**
     * The target SDK version advertised by the client.
     */
    public static final String TARGET_SDK = "target_sdk";

    /**
     * Binary hash of the installed application, if available.
     */
    public static final String APK_BINARY_HASH = "hash";

    /**
     * Algorithm of the binary hash of the installed application, if available.
     */
    public static final String APK_BINARY_HASH_ALGORITHM = "hash_algo";

    /**
     * Whether the server should apply the managed package filter.
     */
    public static final String USE_PACKAGE_FILTER = "use_package_filter";

    /**
     * Enables debugging of the release filter.
     */
    public static final String ENABLE_RELEASE_FILTER_DEBUGGING = "release_debug";

    /**
     * Limits the number of returned results.
     */
    public static final String LIMIT = "limit";

    /**
     * The factory version for preloaded apps.
     */
    public static final String FACTORY_VERSION = "factory_version";

    /**
     * The build data of the software the device is running.
     */
    public static final String BUILDS = "builds";

    /**
     * Indicate a list of installed modules.
     */
    public static final String MODULES = "modules";

    /**
     * The revision code of a module.
     */
    public static final String MODULE_REVISION_CODE = "revision_code";
  }

  /**
   * Argument names for graph nodes. MODULES_PARAMS and COMPRESSION_ALGORITHMS_PARAMS are
   * referenced from RELEASE_NODE through ParamsClass.
   */
  public static class GraphApiParams {
    public static class ELIGIBILITY_TOKEN_PARAMS {
      public static final String CLIENT_TIME = "client_time";
      public static final String PACKAGE_NAME = "package_name";
      public static final String PACKAGE_SIGNATURE = "package_signature";
      public static final String URL = "url";
    }

    public static class MODULES_PARAMS {

      @OptionalField public static final String ACTIVE_STATUS_ONLY = "active_status_only";

      /*
       * Add the split_name to filter
       */
      @OptionalField public static final String FILTER_BY_SPLIT_NAME = "filter_by_split_name";
    }

    public static class COMPRESSION_ALGORITHMS_PARAMS {
      public static final String ALGORITHMS = "algorithms";
    }

    public static class DIRECT_INSTALL_PARAMS {
      public static final String PACKAGE_NAME = "package_name";
      public static final String VERSION = "version";
    }

    public static class WEB_INSTALL_PARAMS {
      public static final String TOKEN = "token";
    }
  }

  public static class Response {

    /**
     * Full package name of the released app.
     */
    public static final String PACKAGE_NAME = "release_package";

    /**
     * Version code of the released app.
     */
    public static final String APP_VERSION_CODE = "release_number";

    /**
     * Human-readable version name.
     */
    public static final String APP_VERSION_NAME = "application_version";

    /**
     * The URL at which the application can be downloaded.
     */
    public static final String DOWNLOAD_URL = "download_url";

    public static final String DATA = "data";

    public static final String APP_ID = "app_id";

    /**
     * The permissions declared in the application.
     */
    public static final String PERMISSIONS = "permissions";

    /**
     * The release notes for the update version of the application.
     */
    public static final String RELEASE_NOTES = "release_notes";

    /**
     * The user-facing application name.
     */
    public static final String APPLICATION_NAME = "application_name";

    /**
     * Advertises what action should happen when this update is received.
     */
    public static final String CLIENT_ACTION = "client_action";

    /**
     * The networks on which download will be allowed.
     */
    public static final String ALLOWED_NETWORKS = "allowed_networks";

    /**
     * Locale, useful for displaying the notes in the correct localization.
     */
    public static final String LOCALE = "locale";

    /**
     * Mime type
     */
    public static final String FILE_MIME_TYPE = "file_mime_type";

    /**
     * File name
     */
    public static final String FILE_NAME = "file_name";

    /**
     * File size
     */
    public static final String FILE_SIZE = "file_size";
  }

  /**
   * 24 * 60 = 1440 minutes, that is, one day.
   */
  public static final int DEFAULT_UPDATE_INTERVAL_IN_MINUTES = 24 * 60;
}
