/*
 * Models one app update as a fixed identity (update id, package, revision, enabled flag, module
 * events and tags) plus a mutable key-value snapshot holding state, flow, policy, release,
 * download, install and failure details. All reads go through UpdateInfoSnapshot, whose
 * synchronized typed getters forward to a swappable Extras delegate. New data is written either
 * through the staged step interfaces, which order data, created time, state, flow and policy, or
 * through newEditor, whose EditableBuilder lays pending puts and removals over the current
 * snapshot. Committing an editor swaps the snapshot's delegate under the UpdateInfo lock, writes
 * it to the store unless the info is dirty or its id is -1, and then tells listeners which keys
 * changed.
 */
package com.facebook.oxygen.appmanager.update.info;

import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.ClientAction;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.DownloadNetworks;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.appmanager.update.controlrules.rule.AbstractUpdateControlRule;
import com.facebook.oxygen.appmanager.update.controlrules.rule.RuleFactory;
import com.facebook.oxygen.appmanager.update.database.UpdateStoreSchemaProvider;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.BinaryType;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Queue;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Scope;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseDownloaderApi;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.signing.payload.PayloadParser;
import com.facebook.oxygen.common.verification.ExternalSignatureType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data of a single update. Committing an {@link EditableBuilder}:
 *  * updates info database
 *  * notifies the update info listeners
 */
public class UpdateInfo {
  /**
   * Resolved from the registry when each UpdateInfo is constructed; get() is called only in
   * EditableBuilder.commit, to persist the snapshot after a swap.
   */
  private final Provider<UpdateStoreSchemaProvider> updateManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_STORE_SCHEMA_PROVIDER);
  /**
   * Fetched once per instance; commit hands it this UpdateInfo and the set of changed keys after
   * the lock has been released.
   */
  private final UpdateInfoListenerDispatcher updateCoordinator =
      (UpdateInfoListenerDispatcher) InjectorRegistry.getInstance(
          BindingIds.BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER);

  private InjectionContext injector;
  private final long updateId;
  private final String packageName;
  private final int revision;
  private final boolean enabled;
  private final ImmutableList<UpdateModuleInfo> events;
  private final ImmutableSet<String> tags;
  /**
   * The only part that changes after construction: the reference is final, but commit replaces its
   * delegate, so anyone holding getSnapshot() sees later commits.
   */
  private final UpdateInfoSnapshot snapshot;
  /**
   * Once set, commits still update the in-memory snapshot and notify listeners but skip the
   * database write; no method here clears it again.
   */
  private final AtomicBoolean dirty;

  public UpdateInfo(
      InjectionContext injector,
      Long updateId,
      String packageName,
      Integer revision,
      Boolean enabled,
      List<UpdateModuleInfo> events,
      Set<String> tags,
      Extras data)
  {
    this.injector = new InjectionContext(0, injector);
    // The snapshot getters for state, flow and policy throw when their key is missing, so
    // construction rejects data lacking any of the three with IllegalArgumentException instead of
    // failing on a later read.
    Preconditions.checkArgument(
        data.containsKey("state"),
        "state is not specified");
    Preconditions.checkArgument(
        data.containsKey("flow"),
        "flow is not specified");
    Preconditions.checkArgument(
        data.containsKey("policy"),
        "policy is not specified");
    // These fields are primitives, so a null updateId, revision or enabled argument throws
    // NullPointerException on unboxing here.
    this.updateId = updateId;
    this.packageName = packageName;
    this.revision = revision;
    this.enabled = enabled;
    // Immutable copies; Guava's copyOf throws NullPointerException for a null collection or a null
    // element.
    this.events = ImmutableList.copyOf(events);
    this.tags = ImmutableSet.copyOf(tags);
    // The given Extras becomes the delegate as it is; commits later replace the delegate with a
    // newly built one.
    this.snapshot = new UpdateInfoSnapshot(data);
    this.dirty = new AtomicBoolean(false);
  }

  /**
   * Both predicates read the live state, so their answers change after any commit that moves the
   * state, and they throw if a commit removed the state key.
   */
  public boolean isFinal() {
    return getState().isFinal();
  }
  
  public boolean isCancelable() {
    return getState().isCancelable();
  }

  /** An update of the app manager itself or of its installer. */
  public boolean isSelfUpdate() {
    return SdkConstants.APP_MANAGER_PACKAGE.equals(packageName)
        || SdkConstants.INSTALLER_PACKAGE.equals(packageName);
  }
  
  /**
   * The cast is unchecked, so T is whatever the call site infers; the object returned is the entry
   * point of the data, created-time, state, flow, policy chain.
   */
  public static <T extends UpdateInfo.DataStep & UpdateInfo.CreatedStep> T newInitialStep() {
    return (T) new UpdateInfoExtrasAdapter();
  }

  /**
   * Unordered builder with no required keys; a snapshot built from it may lack state, flow or
   * policy, which the UpdateInfo constructor rejects.
   */
  public static UpdateInfoBuilder newBuilder() {
    return new UpdateInfoBuilder();
  }

  public long getUpdateId() {
    return updateId;
  }

  public String getPackageName() {
    return packageName;
  }

  public int getRevision() {
    return revision;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public ImmutableList<UpdateModuleInfo> getEvents() {
    return events;
  }

  public ImmutableSet<String> getTags() {
    return tags;
  }

  /**
   * Returns the live shared snapshot, not a copy, so its values follow every commit made through
   * an editor of this update.
   */
  public UpdateInfoSnapshot getSnapshot() {
    return snapshot;
  }

  public UpdateState getState() {
    return snapshot.getState();
  }

  public Flow getFlow() {
    return snapshot.getFlow();
  }

  public Policy getPolicy() {
    return snapshot.getPolicy();
  }

  /** @see {@link UpdateInfoFormatter} */
  @Override
  public String toString() {
    return UpdateInfoFormatter.describe(this);
  }

  /** A dirty update info is no longer written to the database on commit. */
  public void markDirty() {
    dirty.set(true);
  }

  public boolean isDirty() {
    return dirty.get();
  }

  /**
   * Each call gives a fresh, empty editor bound to this instance; nothing it holds is visible
   * through the snapshot until its commit.
   */
  public EditableBuilder newEditor() {
    return new EditableBuilder();
  }

  /**
   * Each step method returns the next step type, so a staged build must supply data, created time,
   * state with its timestamp, flow and then policy before it reaches the full UpdateInfoBuilder.
   */
  public static interface DataStep {
    CreatedStep withData(Extras extras);
  }

  public static interface CreatedStep {
    StateStep withCreatedTs(long ts);
  }

  public static interface StateStep {
    FlowStep withState(UpdateState state, long ts);
  }

  public static interface FlowStep {
    PolicyStep withFlow(Flow flow);
  }

  public static interface PolicyStep {
    UpdateInfoBuilder withPolicy(Policy policy);
  }

  /**
   * Read-only typed view over an Extras delegate. The read methods of Extras are overridden to
   * forward to delegate, and every accessor locks the snapshot, so a reader never sees the
   * delegate half-swapped by setDelegate.
   */
  public static class UpdateInfoSnapshot extends Extras {
    private Extras delegate;

    public UpdateInfoSnapshot(Extras extras) {
      this.delegate = extras;
    }

    public synchronized long getCreatedTs() {
      // Returns 0 when the key is absent.
      return getLong("created_ts", 0L);
    }

    public synchronized Flow getFlow() {
      // Unlike most getters here, flow, policy and state take no caller default: a missing key
      // throws, so the fallback passed to getInt is never the answer for an absent key.
      if (!containsKey("flow")) {
        throw new IllegalStateException("Flow is not specified.");
      }

      return Flow.fromInt(getInt(
          "flow",
          Flow.UPDATE.asInt()));
    }

    public synchronized Policy getPolicy() {
      if (!containsKey("policy")) {
        throw new IllegalStateException("Policy is not specified.");
      }

      return Policy.fromInt(getInt(
          "policy",
          Policy.EXPLICIT_APPROVAL.asInt()));
    }

    /** See the description in {@link UpdateInfo#getState}. */
    public synchronized UpdateState getState() {
      if (!containsKey("state")) {
        throw new IllegalStateException("State is not specified.");
      }

      return UpdateState.fromInt(getInt(
          "state",
          UpdateState.NEW.asInt()));
    }

    public synchronized long getStateTs() {
      return getLong("state_ts", 0L);
    }

    public synchronized String getReleaseVersionName(String defaultValue) {
      return getString("release_version_name", defaultValue);
    }

    public synchronized int getReleaseTargetSdk(int defaultValue) {
      return getInt("release_target_sdk", defaultValue);
    }

    public synchronized DownloadNetworks getReleaseNetwork(DownloadNetworks defaultValue) {
      // Checking containsKey first lets the caller's default, even null, come back for an absent
      // key; otherwise DownloadNetworks.getDefault() would always be returned instead.
      if (!containsKey("release_network")) {
        return defaultValue;
      }

      return DownloadNetworks.fromInt(getInt(
          "release_network",
          DownloadNetworks.getDefault().asInt()));
    }

    /**
     * A missing key yields DownloadNetworks.getDefault().
     */
    public synchronized DownloadNetworks getReleaseNetwork() {
      return getReleaseNetwork(DownloadNetworks.getDefault());
    }

    public synchronized ClientAction getReleaseAction(ClientAction defaultValue) {
      if (!containsKey("release_action")) {
        return defaultValue;
      }

      return ClientAction.fromInt(getInt(
          "release_action",
          ClientAction.getDefault().asInt()));
    }

    public synchronized ClientAction getReleaseAction() {
      return getReleaseAction(ClientAction.getDefault());
    }

    public synchronized String getReleaseMimetype(String defaultValue) {
      return getString(
          "release_file_mimetype", defaultValue);
    }

    public synchronized String getReleaseFileName(String defaultValue) {
      return getString(
          "release_file_name", defaultValue);
    }

    public synchronized long getReleaseFileSize(long defaultValue) {
      return getLong("release_file_size", defaultValue);
    }

    public synchronized String getReleaseFileHash(String defaultValue) {
      return getString("release_file_hash", defaultValue);
    }

    public synchronized boolean getReleaseSafemode(boolean defaultValue) {
      return getBoolean("release_safemode", defaultValue);
    }

    public synchronized boolean getReleaseSafemode() {
      return getReleaseSafemode(false);
    }

    public synchronized String getReleaseSignature(String defaultValue) {
      return getString("release_signature", defaultValue);
    }

    public synchronized String getReleaseOzoneSignature(String defaultValue) {
      return getString("release_ozone_signature", defaultValue);
    }

    public synchronized String getReleaseFullApkSignature(String defaultValue) {
      return getString("release_full_apk_signature", defaultValue);
    }

    public synchronized String getReleaseRemoteUri(String defaultValue) {
      return getString("release_remote_uri", defaultValue);
    }

    public synchronized ImmutableMap<String, String> getManifestMetadata(
        ImmutableMap<String, String> defaultValue,
        ErrorLogger errorLogger
    ) {
      // The map is stored as a single JSON object string; an absent key returns the caller's
      // default, not an empty map.
      String strValue = getString("oxygen_manifest_metadata", (String) null);
      if (strValue == null) {
        return defaultValue;
      }

      return parseMetadata(strValue, defaultValue, errorLogger);
    }

    private ImmutableMap<String, String> parseMetadata(
        String strValue,
        ImmutableMap<String, String> defaultValue,
        ErrorLogger errorLogger
    ) {
      try {
        // Each JSON member becomes one map entry, e.g. {"a":"1","b":"x"} gives {a=1, b=x};
        // malformed text, or a member getString cannot return, throws JSONException and the whole
        // result falls back to defaultValue.
        JSONObject jsonObject = new JSONObject(strValue);
        ImmutableMap.Builder<String, String> resultMap = new ImmutableMap.Builder<>();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
          String key = keys.next();

          resultMap.put(key, jsonObject.getString(key));
        }

        return resultMap.build();
      } catch (JSONException ex) {
        // errorLogger may be null, as toReleaseInfo passes it; the failure is then silent.
        if (errorLogger != null) {
          errorLogger.logError(
              "UPDATE_INFO_FAILED_TO_PARSE_STR_TO_MAP",
              "Failed to parse string from UpdateInfo to ImmutableMap",
              ex);
        }
        return defaultValue;
      }
    }

    /**
     * Returns null when no override is stored but an empty list when the stored text cannot be
     * parsed, so the two cases give different results.
     */
    public synchronized ImmutableList<AbstractUpdateControlRule> getUpdateRulesOverride(ErrorLogger errorLogger) {
      String strValue = getString("update_rules_override", (String) null);
      if (strValue == null) {
        return null;
      }

      return parseRules(strValue, errorLogger);
    }

    private static ImmutableList<AbstractUpdateControlRule> parseRules(String strRules, ErrorLogger errorLogger) {
      try {
        JSONArray array = new JSONArray(strRules);
        ImmutableList.Builder<AbstractUpdateControlRule> resultList = ImmutableList.builder();

        // Every element must be an object with string fields rule_type, property_name and
        // property_check, which are handed to RuleFactory.createRule in array order.
        for (int i = 0; i < array.length(); i++) {
          JSONObject jsonObject = array.getJSONObject(i);

          resultList.add(
              RuleFactory.createRule(
                  UpdateRuleType.fromString(jsonObject.getString("rule_type")),
                  jsonObject.getString("property_name"),
                  UpdateRulePropertyCheck.fromString(jsonObject.getString("property_check")),
                  errorLogger));
        }

        return resultList.build();
      } catch (JSONException | IllegalArgumentException ex) {
        if (errorLogger != null) {
          errorLogger.logError(
              "UPDATE_INFO_FAILED_TO_PARSE_STR_TO_LIST",
              "Failed to parse string from UpdateInfo to ImmutableList",
              ex);
        }
        return ImmutableList.of();
      }
    }

    /**
     * An absent key returns the caller's default, which may be null.
     */
    public synchronized Scope getScope(Scope defaultValue) {
      if (!containsKey("scope")) {
        return defaultValue;
      }

      return Scope.fromInt(getInt(
          "scope", Scope.APP.asInt()));
    }

    public synchronized String getPrefetchedApkUri() {
      return getString("prefetched_apk_uri", (String) null);
    }

    public synchronized long getDownloadId(long defaultValue) {
      return getLong("download_id", defaultValue);
    }

    public synchronized long getMultifileDownloadId(long defaultValue) {
      return getLong("multifile_download_id", defaultValue);
    }

    /** Prefers the multifile download ID and falls back to the plain download ID. */
    public synchronized long getDownloadIdOrMultifile(long defaultValue) {
      // defaultValue doubles as the not-found marker: with default -1, a stored multifile id 42 is
      // returned; if the multifile key is absent or holds -1, the plain download_id is returned,
      // or -1 if that is absent too.
      long  result = getMultifileDownloadId(defaultValue);
      if (result != defaultValue)
        return result;
      return getDownloadId(defaultValue);
    }

    public synchronized BinaryType getDownloadBinaryType(BinaryType defaultValue) {
      if (!containsKey("download_binary_type")) {
        return defaultValue;
      }

      return BinaryType.fromInt(getInt(
          "download_binary_type",
          BinaryType.FULL.asInt()));
    }

    public synchronized UseDownloaderApi getDownloadApi(UseDownloaderApi defaultValue) {
      if (!containsKey("download_api")) {
        return defaultValue;
      }

      return UseDownloaderApi.fromInt(getInt(
          "download_api", UseDownloaderApi.ANDROID.asInt()));
    }

    public synchronized boolean getDownloadAllowMetered(boolean defaultValue) {
      return getBoolean(
          "download_allow_metered", defaultValue);
    }

    public synchronized boolean getDownloadAllowMetered() {
      return getDownloadAllowMetered(false);
    }

    public synchronized String getDownloadLocalFile(String defaultValue) {
      return getString("download_local_file", defaultValue);
    }

    public synchronized String getDownloadPublicLocalFile(String defaultValue) {
      return getString(
          "download_public_local_file", defaultValue);
    }

    public synchronized int getDownloadStatus(int defaultValue) {
      return getInt("download_status", defaultValue);
    }

    public synchronized int getDownloadReason(int defaultValue) {
      return getInt("download_reason", defaultValue);
    }

    public synchronized String getCompressedDownloadUrl() {
      return getString("compressed_download_url", (String) null);
    }

    public synchronized long getCompressedFileSize() {
      return getLong("compressed_file_size", 0L);
    }

    public synchronized String getCompressedAlgorithm() {
      return getString("compressed_algorithm", (String) null);
    }

    public synchronized String getCompressedFileHash() {
      return getString("compressed_file_hash", (String) null);
    }

    /** True only if every compressed download attribute is present. */
    public boolean hasCompressedDownload() {
      return (getCompressedDownloadUrl() != null) &&
        (getCompressedAlgorithm() != null) &&
        (getCompressedFileSize() > 0L) &&
        (getCompressedFileHash() != null);
    }

    public synchronized String getLocalApkFile(String defaultValue) {
      return getString("local_apk_file", defaultValue);
    }

    public synchronized String getSandboxedLocalFile(String defaultValue) {
      return getString("sandboxed_local_file", defaultValue);
    }

    public synchronized int getInstallerErrorCode(int defaultValue) {
      return getInt("installer_error_code", defaultValue);
    }

    public synchronized UpdateState getFailedState(UpdateState defaultValue) {
      if (!containsKey("failed_state")) {
        return defaultValue;
      }

      return UpdateState.fromInt(getInt(
          "failed_state", UpdateState.FAILED.asInt()));
    }

    public synchronized String getFailedCategory(String defaultValue) {
      return getString("failed_category", defaultValue);
    }

    public synchronized String getFailedDescr(String defaultValue) {
      return getString("failed_descr", defaultValue);
    }

    public synchronized UpdateState getCanceledState(UpdateState defaultValue) {
      if (!containsKey("canceled_state")) {
        return defaultValue;
      }

      return UpdateState.fromInt(getInt(
          "canceled_state", UpdateState.FAILED.asInt()));
    }

    /**
     * Not declared synchronized, but the getBoolean it calls is.
     */
    public boolean shouldSkipDownloadQueue() {
      return getBoolean(
          "skip_download_queue", false);
    }

    /** A user-initiated update is installed at once, even when the install queue says wait. */
    public boolean isImmediate() {
      return getPolicy() == Policy.USER_INITIATED;
    }

    /** The install put back a version that was already on the device. */
    public boolean isReinstall() {
      return getBoolean("reinstall", false);
    }

    /** The update ended (failed or canceled) while it was installing. */
    public boolean isAbortedAfterInstall() {
      // Passing null as the default makes an absent key compare unequal to INSTALLING, so only a
      // recorded failed or canceled state of INSTALLING gives true.
      return getFailedState(null) == UpdateState.INSTALLING
          || getCanceledState(null) == UpdateState.INSTALLING;
    }

    public boolean shouldSkipInstallQueue() {
      return getBoolean(
          "skip_install_queue", false);
    }

    /**
     * The key is built per queue by Queue.getPrefName with the _should_skip suffix, the same key
     * setShouldSkip writes.
     */
    public boolean isShouldSkip(Queue queue) {
      return getBoolean(queue.getPrefName("_should_skip"), false);
    }

    public synchronized Approval getUserApproval(Approval defaultValue) {
      if (!containsKey("user_approval")) {
        return defaultValue;
      }

      return Approval.fromInt(getInt(
          "user_approval", Approval.FAILED.asInt()));
    }

    public synchronized UseInstallerApi getInstallerApi(UseInstallerApi defaultValue) {
      if (!containsKey("installer_api")) {
        return defaultValue;
      }

      return UseInstallerApi.fromInt(getInt(
          "installer_api", UseInstallerApi.PROVIDER.asInt()));
    }

    public synchronized boolean isEphemeral() {
      return getBoolean("ephemeral", false);
    }

    public synchronized boolean isAutoUpdate() {
      return getBoolean(
          "auto_update", false);
    }

    public synchronized boolean isStubUpdate() {
      return getBoolean("is_stub_update", false);
    }

    public synchronized boolean isOpenStubUpdate() {
      return getBoolean("is_open_stub_update", false);
    }

    public synchronized String getStubFlowUuid() {
      return getString("stub_flow_uuid", (String) null);
    }

    public synchronized String getTritiumNonce() {
      return getString("tritium_nonce", (String) null);
    }

    public synchronized boolean shouldScheduleUpdatesOnSuccess() {
      return getBoolean("should_schedule_updates_on_success", false);
    }

    public synchronized String getAdditionalPackageToInstall() {
      return getString(
          "additional_package_to_install", (String) null);
    }

    /**
     * Called only from EditableBuilder.commit, which already holds the UpdateInfo lock; also
     * locking the snapshot makes the swap ordered with its synchronized readers.
     */
    private synchronized void setDelegate(Extras e) {
      delegate = e;
    }

    /**
     * These overrides are what point every typed getter, getMap and toBundle at the current
     * delegate rather than at anything Extras itself holds.
     */
    @Override public synchronized boolean containsKey(String name) {
      return delegate.containsKey(name);
    }

    @Override public synchronized String getString(String key, String defaultValue) {
      return delegate.getString(key, defaultValue);
    }

    @Override public synchronized long getLong(String key, long defaultValue) {
      return delegate.getLong(key, defaultValue);
    }

    @Override public synchronized int getInt(String key, int defaultValue) {
      return delegate.getInt(key, defaultValue);
    }

    @Override public synchronized boolean getBoolean(String key, boolean defaultValue) {
      return delegate.getBoolean(key, defaultValue);
    }

    /**
     * Rebuilds a protocol ReleaseInfo from the stored release and compressed keys; absent strings
     * become null and absent sizes 0. A null ErrorLogger is passed for metadata and rules, so
     * parse failures there are silent and give empty metadata and a null or empty rule list.
     */
    public ReleaseInfo toReleaseInfo(String packageName, int versionCode, ImmutableList<UpdateModuleInfo> updateModuleInfos, Set<String> tags) {
      /* process package metadata info */
      ImmutableList.Builder releaseModuleInfos = ImmutableList.builder();

      for (UpdateModuleInfo updateModuleInfo : updateModuleInfos) {
        releaseModuleInfos.add(updateModuleInfo.toReleaseModuleInfo());
      }

      ImmutableList.Builder<String> releaseExternalSignatures = ImmutableList.builder();
      // Only the full-APK signature is stored, so the external signature list has zero or one
      // entry.
      String releaseFullApkSignature = getReleaseFullApkSignature((String) null);
      if (releaseFullApkSignature != null) {
        releaseExternalSignatures.add(releaseFullApkSignature);
      }

      // Positional arguments; the literal null, false and 0 slots are fields this snapshot does
      // not keep.
      return new ReleaseInfo(
          null,
          packageName,
          versionCode,
          getReleaseVersionName((String) null),
          getReleaseTargetSdk(0),
          getReleaseSignature((String) null),
          getReleaseOzoneSignature((String) null),
          releaseExternalSignatures.build(),
          tags,
          getReleaseRemoteUri((String) null),
          getReleaseFileHash((String) null),
          getReleaseFileSize(0L),
          getReleaseFileName((String) null),
          getReleaseMimetype((String) null),
          releaseModuleInfos.build(),
          false,
          getCompressedDownloadUrl(),
          getCompressedFileSize(),
          getCompressedAlgorithm(),
          getCompressedFileHash(),
          getReleaseSafemode(),
          getReleaseNetwork(),
          getReleaseAction(),
          null,
          null,
          0,
          0L,
          null,
          getManifestMetadata(ImmutableMap.of(), (ErrorLogger) null),
          getUpdateRulesOverride((ErrorLogger) null));
    }

    @Override
    public synchronized UpdateInfoBuilder toBuilder() {
      UpdateInfoBuilder builder = new UpdateInfoBuilder();
      builder.putAll(delegate);
      return builder;
    }

    @Override public synchronized Map<String, String> getMap() {
      return delegate.getMap();
    }

    @Override public synchronized String toString() {
      MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(UpdateInfoSnapshot.class);

      // The guards keep toString from throwing on partial data, since the typed getters throw for
      // a missing state, flow or policy.
      if (containsKey("state")) {
        helper.add("state", getState());
      }
      if (containsKey("flow")) {
        helper.add("flow", getFlow());
      }
      if (containsKey("policy")) {
        helper.add("policy", getPolicy());
      }

      helper.add("data", getMap());
      return helper.toString();
    }

    @Override public synchronized Bundle toBundle() {
      return delegate.toBundle();
    }
  }

  /**
   * Plain builder that implements the later step interfaces itself: each with method calls its set
   * counterpart and returns this typed as the next step. It has no UpdateInfo behind it, so only
   * its EditableBuilder subclass can commit.
   */
  public static class UpdateInfoBuilder
      extends ExtrasBuilder
      implements CreatedStep, FlowStep, PolicyStep, StateStep
  {
    public UpdateInfoBuilder setCreatedTs(long ts) {
      putLong("created_ts", ts);
      return this;
    }

    @Override public FlowStep withState(UpdateState state, long ts) {
      return setStateAndTs(state, ts);
    }

    public UpdateInfoBuilder setFlow(Flow flow) {
      putLong("flow", (long) flow.asInt());
      return this;
    }

    @Override public PolicyStep withFlow(Flow flow) {
      return setFlow(flow);
    }

    @Override
    public UpdateInfoBuilder withPolicy(Policy policy) {
      putLong("policy", (long) policy.asInt());
      return this;
    }

    @Override public StateStep withCreatedTs(long ts) {
      return setCreatedTs(ts);
    }

    public UpdateInfoBuilder setState(UpdateState state) {
      putInt("state", state.asInt());
      return this;
    }

    protected UpdateInfoBuilder setStateTs(long ts) {
      putLong("state_ts", ts);
      return this;
    }

    /**
     * Writes both keys together; EditableBuilder overrides this to leave both untouched when the
     * state does not change.
     */
    public UpdateInfoBuilder setStateAndTs(UpdateState state, long ts) {
      setState(state);
      setStateTs(ts);
      return this;
    }

    public UpdateInfoBuilder setReleaseVersionName(String versionName) {
      put("release_version_name", versionName);
      return this;
    }
    public UpdateInfoBuilder setReleaseTargetSdk(int targetSdk) {
      putInt("release_target_sdk", targetSdk);
      return this;
    }
    public UpdateInfoBuilder setReleaseNetwork(DownloadNetworks networks) {
      putInt("release_network", networks.asInt());
      return this;
    }
    public UpdateInfoBuilder setReleaseAction(ClientAction action) {
      putInt("release_action", action.asInt());
      return this;
    }
    public UpdateInfoBuilder setReleaseMimetype(String mimetype) {
      put("release_file_mimetype", mimetype);
      return this;
    }
    public UpdateInfoBuilder setReleaseFileName(String fileName) {
      put("release_file_name", fileName);
      return this;
    }
    public UpdateInfoBuilder setReleaseFileSize(long fileSize) {
      putLong("release_file_size", fileSize);
      return this;
    }
    public UpdateInfoBuilder setReleaseFileHash(String fileHash) {
      put("release_file_hash", fileHash);
      return this;
    }
    public UpdateInfoBuilder setReleaseSafemode(boolean safemode) {
      putBoolean("release_safemode", safemode);
      return this;
    }
    public UpdateInfoBuilder setReleaseSignature(String signature) {
      put("release_signature", signature);
      return this;
    }
    public UpdateInfoBuilder setReleaseOzoneSignature(String ozoneSignature) {
      put("release_ozone_signature", ozoneSignature);
      return this;
    }
    public UpdateInfoBuilder setReleaseFullApkSignature(String fullApkSignature) {
      put("release_full_apk_signature", fullApkSignature);
      return this;
    }
    public UpdateInfoBuilder setReleaseRemoteUri(String remoteUri) {
      put("release_remote_uri", remoteUri);
      return this;
    }

    public UpdateInfoBuilder setCompressedDownloadUrl(String compressedDownloadUrl) {
      put("compressed_download_url", compressedDownloadUrl);
      return this;
    }
    public UpdateInfoBuilder setCompressedFileSize(long fileSize) {
      putLong("compressed_file_size", fileSize);
      return this;
    }
    public UpdateInfoBuilder setCompressedAlgorithm(String algorithm) {
      put("compressed_algorithm", algorithm);
      return this;
    }
    public UpdateInfoBuilder setCompressedFileHash(String fileHash) {
      put("compressed_file_hash", fileHash);
      return this;
    }
    public UpdateInfoBuilder setFree(boolean value) {
      putBoolean("is_free", value);
      return this;
    }

    /**
     * A null map leaves any stored metadata as it is instead of clearing it.
     */
    public UpdateInfoBuilder setManifestMetadata(ImmutableMap<String, String> metadata) {
      if (metadata == null) {
        return this;
      }

      // Stored as JSON object text, e.g. {a=1} becomes {"a":"1"}, which parseMetadata reads back
      // into a map.
      put("oxygen_manifest_metadata", serializeMetadata(metadata));
      return this;
    }

    private String serializeMetadata(ImmutableMap<String, String> metadata) {
      JSONObject jsonObject = new JSONObject(metadata);

      return jsonObject.toString();
    }

    public UpdateInfoBuilder setUpdateRulesOverride(ImmutableList<AbstractUpdateControlRule> rules, ErrorLogger errorLogger) {
      // A null list keeps any stored override; an empty list stores an empty JSON array.
      if (rules == null) {
        return this;
      }

      put("update_rules_override", serializeRules(rules, errorLogger));
      return this;
    }

    private String serializeRules(ImmutableList<AbstractUpdateControlRule> rules, ErrorLogger errorLogger) {
      try {
        JSONArray jsonArray = new JSONArray();

        for (AbstractUpdateControlRule rule : rules) {
          JSONObject jsonObject = new JSONObject();

          // Writes exactly the three fields parseRules reads; the property_check value stored is
          // what parseRules later passes to UpdateRulePropertyCheck.fromString.
          jsonObject.put("rule_type", rule.mRuleType);
          jsonObject.put("property_name", rule.mPropertyName);
          jsonObject.put("property_check", rule.mPropertyCheck.getValue());

          jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
      } catch (JSONException ex) {
        errorLogger.logError("UPDATE_INFO_FAILED_TO_PUT_RULES_LIST_TO_STRING",
            "Failed to parse control rules list to a json string on UpdateInfo",
            ex);
        // The key still gets a value on failure, the empty array text, which parseRules turns into
        // an empty list.
        return new JSONArray().toString();
      }
    }

    /**
     * Copies every release field of the protocol object into keys; of the external signatures only
     * the FULL one is kept, and null metadata or rules leave those keys unchanged.
     */
    public UpdateInfoBuilder applyReleaseInfo(ReleaseInfo releaseInfo, ErrorLogger errorLogger) {
      this
        .setReleaseVersionName(releaseInfo.versionName)
        .setReleaseTargetSdk(releaseInfo.targetSdk)
        .setReleaseFileSize(releaseInfo.fileSize)
        .setReleaseSafemode(releaseInfo.safeMode)
        .setReleaseSignature(releaseInfo.signature)
        .setReleaseOzoneSignature(releaseInfo.ozoneSignature)
        .setReleaseFullApkSignature(PayloadParser.findMatching(
            releaseInfo.externalSignatures, ExternalSignatureType.AsSignatureType.FULL))
        .setReleaseNetwork(releaseInfo.allowedNetworks)
        .setReleaseAction(releaseInfo.clientAction)
        .setReleaseMimetype(releaseInfo.fileMimeType)
        .setReleaseFileName(releaseInfo.fileName)
        .setReleaseRemoteUri(releaseInfo.fileDownloadUrl)
        .setReleaseFileHash(releaseInfo.fileHash)
        .setCompressedDownloadUrl(releaseInfo.compressedDownloadUrl)
        .setCompressedFileSize(releaseInfo.compressedFileSize)
        .setCompressedAlgorithm(releaseInfo.compressedAlgorithm)
        .setCompressedFileHash(releaseInfo.compressedFileHash)
        .setFree(releaseInfo.isFree)
        .setManifestMetadata(releaseInfo.oxygenManifestMetadata)
        .setUpdateRulesOverride(releaseInfo.updateControlRulesOverride, errorLogger);
      return this;
    }

    public UpdateInfoBuilder setScope(Scope scope) {
      putInt("scope", scope.asInt());
      return this;
    }

    public UpdateInfoBuilder setPrefetchedApkUri(String prefetchedApkUri) {
      put("prefetched_apk_uri", prefetchedApkUri);
      return this;
    }

    public UpdateInfoBuilder setDownloadId(long downloadId) {
      putLong("download_id", downloadId);
      return this;
    }

    public UpdateInfoBuilder setMultifileDownloadId(long downloadId) {
      putLong("multifile_download_id", downloadId);
      return this;
    }

    public UpdateInfoBuilder setDownloadApi(UseDownloaderApi api) {
      putInt("download_api", api.asInt());
      return this;
    }

    public UpdateInfoBuilder setDownloadBinaryType(BinaryType type) {
      putInt("download_binary_type", type.asInt());
      return this;
    }

    public UpdateInfoBuilder setDownloadAllowMetered(boolean allowMetered) {
      putBoolean("download_allow_metered", allowMetered);
      return this;
    }

    /** Marks an update that an app asked for through the direct install API. */
    public UpdateInfoBuilder setInstallRequest(boolean installRequest) {
      putBoolean("install_request", installRequest);
      return this;
    }

    public UpdateInfoBuilder setAdditionalPackage(String packagePath) {
      put(
          "additional_package_to_install",
          packagePath);
      return this;
    }

    public UpdateInfoBuilder setDownloadLocalFile(String localFile) {
      put("download_local_file", localFile);
      return this;
    }

    public UpdateInfoBuilder setDownloadPublicLocalFile(String publicLocalFile) {
      put("download_public_local_file", publicLocalFile);
      return this;
    }

    public UpdateInfoBuilder setDownloadStatus(int downloadStatus) {
      putInt("download_status", downloadStatus);
      return this;
    }

    public UpdateInfoBuilder setDownloadReason(int downloadReason) {
      putInt("download_reason", downloadReason);
      return this;
    }

    public UpdateInfoBuilder setDownloadTotalSize(long size) {
      putLong("download_total_size", size);
      return this;
    }

    public UpdateInfoBuilder setDownloadCurrentSize(long size) {
      putLong("download_current_size", size);
      return this;
    }

    public UpdateInfoBuilder setDownloadPaused(boolean paused) {
      putBoolean("download_paused", paused);
      return this;
    }

    public UpdateInfoBuilder setLocalApkFile(String apkFile) {
      put("local_apk_file", apkFile);
      return this;
    }

    public UpdateInfoBuilder setSandboxedLocalFile(String file) {
      put("sandboxed_local_file", file);
      return this;
    }

    public UpdateInfoBuilder setInstallerErrorCode(int errorCode) {
      putInt("installer_error_code", errorCode);
      return this;
    }

    public UpdateInfoBuilder setInstallerErrorMessage(String message) {
      put("installer_error_message", message);
      return this;
    }

    public UpdateInfoBuilder setInstallSessionId(String sessionId) {
      put("install_session_id", sessionId);
      return this;
    }

    public UpdateInfoBuilder setInstallerException(String message) {
      put("installer_exception", message);
      return this;
    }

    /** Stores the whole causal chain of the throwable, one entry per line; null clears it. */
    public UpdateInfoBuilder recordThrowable(Throwable cause) {
      // The causal chain runs from the given throwable to its root cause. E.g. an IOException
      // caused by an EOFException gives two lines, the IOException's toString and then the
      // EOFException's, each ending in a newline.
      if (cause != null) {
        String exceptionName = "";

        for (Throwable t : Throwables.getCausalChain(cause)) {
          exceptionName += t.toString() + "\n";
        }

        setInstallerException(exceptionName);
      } else {
        // Clearing goes through remove, so in an EditableBuilder it lands in the excluded keys and
        // deletes the stored message on commit.
        remove("installer_exception");
      }

      return this;
    }

    public UpdateInfoBuilder setFailedState(UpdateState failedState) {
      putInt("failed_state", failedState.asInt());
      return this;
    }

    public UpdateInfoBuilder setFailedCategory(String failedCategory) {
      put("failed_category", failedCategory);
      return this;
    }

    public UpdateInfoBuilder setFailedDescr(String failedDescr) {
      put("failed_descr", failedDescr);
      return this;
    }

    public UpdateInfoBuilder setCanceledState(UpdateState canceledState) {
      putInt("canceled_state", canceledState.asInt());
      return this;
    }

    public UpdateInfoBuilder setCanceledDescr(String canceledDescr) {
      put("canceled_descr", canceledDescr);
      return this;
    }

    public UpdateInfoBuilder setSkipDownloadQueue(boolean skip) {
      putBoolean("skip_download_queue", skip);
      return this;
    }

    public UpdateInfoBuilder setInstallQueuedReason(String reason) {
      put("install_queued_reason", reason);
      return this;
    }

    public UpdateInfoBuilder setInstallQueuedDescr(String descr) {
      put("install_queued_descr", descr);
      return this;
    }

    public UpdateInfoBuilder setSkipInstallQueue(boolean skip) {
      putBoolean("skip_install_queue", skip);
      return this;
    }

    public UpdateInfoBuilder setSkippedInstallQueue(boolean skipped) {
      putBoolean("skipped_install_queue", skipped);
      return this;
    }

    public UpdateInfoBuilder setEnqueueReason(Queue queue, String reason) {
      // Per-queue keys come from Queue.getPrefName with a fixed suffix, so each queue keeps its
      // own reason, description and skip flags.
      put(queue.getPrefName("_enqueue_reason"), reason);
      return this;
    }

    public UpdateInfoBuilder setEnqueueDescr(Queue queue, String descr) {
      put(queue.getPrefName("_enqueue_descr"), descr);
      return this;
    }

    public UpdateInfoBuilder setShouldSkip(Queue queue, boolean skip) {
      putBoolean(queue.getPrefName("_should_skip"), skip);
      return this;
    }

    public UpdateInfoBuilder setWasSkipped(Queue queue, boolean skipped) {
      putBoolean(queue.getPrefName("_was_skipped"), skipped);
      return this;
    }

    public UpdateInfoBuilder setUserApproval(Approval approval) {
      putInt("user_approval", approval.asInt());
      return this;
    }

    public UpdateInfoBuilder setInstallerApi(UseInstallerApi installerApi) {
      putInt("installer_api", installerApi.asInt());
      return this;
    }

    public UpdateInfoBuilder setEphemeral(boolean ephemeral) {
      putBoolean("ephemeral", ephemeral);
      return this;
    }

    public UpdateInfoBuilder setAutoUpdate(boolean auto) {
      putBoolean("auto_update", auto);
      return this;
    }

    public UpdateInfoBuilder setUserVisible(boolean userVisible) {
      putBoolean("user_visible", userVisible);
      return this;
    }

    public UpdateInfoBuilder setUserRequested(boolean userRequested) {
      putBoolean("user_requested", userRequested);
      return this;
    }

    public UpdateInfoBuilder setForced(boolean forced) {
      putBoolean("forced", forced);
      return this;
    }

    public UpdateInfoBuilder setParentUpdateId(long parentUpdateId) {
      putLong("parent_update_id", parentUpdateId);
      return this;
    }

    public UpdateInfoBuilder markStubUpdate() {
      // Only ever sets true; the flag is cleared only by remove.
      putBoolean("is_stub_update", true);
      return this;
    }

    public UpdateInfoBuilder setStubFlowUuid(String stubFlowUuid) {
      put("stub_flow_uuid", stubFlowUuid);
      return this;
    }

    public UpdateInfoBuilder setTritiumNonce(String nonce) {
      put("tritium_nonce", nonce);
      return this;
    }

    /**
     * Covariant overrides so chained calls keep returning UpdateInfoBuilder; EditableBuilder
     * changes remove further.
     */
    @Override
    public UpdateInfoBuilder put(String key, String value) {
      super.put(key, value);
      return this;
    }

    @Override
    public UpdateInfoBuilder putLong(String key, long value) {
      super.putLong(key, value);
      return this;
    }

    @Override
    public UpdateInfoBuilder putInt(String key, int value) {
      super.putInt(key, value);
      return this;
    }

    @Override
    public UpdateInfoBuilder putBoolean(String key, boolean value) {
      super.putBoolean(key, value);
      return this;
    }

    /** See docs in {@link ExtrasBuilder#putAll}. */
    @Override
    public UpdateInfoBuilder putAll(Extras other) {
      super.putAll(other);
      return this;
    }

    @Override
    public UpdateInfoBuilder remove(String name) {
      super.remove(name);
      return this;
    }

    /**
     * The plain builder has nowhere to save to, so commit always throws; EditableBuilder overrides
     * it.
     */
    public void commit() {
      throw new IllegalStateException("Cannot save state.");
    }

    /**
     * Wraps the ExtrasBuilder result; the typed getters on it throw if state, flow or policy were
     * never put.
     */
    @Override public UpdateInfoSnapshot build() {
      return new UpdateInfoSnapshot(super.build());
    }

    @Override public String toString() {
      // Formatted through the snapshot's toString, which tolerates a missing state, flow or
      // policy.
      return new UpdateInfoSnapshot(build()).toString();
    }
  }

  /**
   * Builder that edits the data of this update. Removed keys are dropped from the result even
   * if they were also put.
   */
  public class EditableBuilder extends UpdateInfoBuilder {
    /**
     * Names passed to remove; they beat both the current snapshot and anything put in this editor,
     * and they are reported as changed keys on commit.
     */
    private final Set<String> excludedKeys = Sets.newHashSet();

    /**
     * Remove all compression-related attributes.
     *
     * @return current builder for further operations
     */
    public EditableBuilder excludeCompressed() {
      // Each call is the overridden remove, so the four keys are only marked for exclusion and
      // vanish when the editor is built or committed.
      this
        .remove("compressed_download_url")
        .remove("compressed_algorithm")
        .remove("compressed_file_hash")
        .remove("compressed_file_size");
      return this;
    }

    /** Keeps the current state timestamp when the state does not change. */
    @Override public UpdateInfoBuilder setStateAndTs(UpdateState state, long ts) {
      // getState reads UpdateInfo's live snapshot, not this editor's pending puts. E.g. with the
      // current state INSTALLING, a call with INSTALLING and ts 500 leaves state_ts as it was; any
      // other state writes both keys.
      if (getState() == state) {
        return this;
      } else {
        return super.setStateAndTs(state, ts);
      }
    }

    @Override public UpdateInfoBuilder remove(String name) {
      // Never calls super.remove, so a value put earlier in this editor stays in its map; build
      // drops it anyway because exclusions are applied last.
      excludedKeys.add(name);
      return this;
    }

    /**
     * Push the changes to the database and current UpdateInfo instance.
     */
    @Override public void commit() {
      // Changed keys are every key put in this editor plus every key removed, whether or not the
      // stored value actually differs.
      Set<String> changedKeys = Sets.newHashSet();

      // Locking the outer instance serializes commits from all editors of this update, so one
      // editor's swap and write cannot interleave with another's.
      synchronized (UpdateInfo.this) {
        changedKeys.addAll(getMap().keySet());
        changedKeys.addAll(excludedKeys);

        // Apply the update to the shared update info object.
        snapshot.setDelegate(build());
        if (!dirty.get()) {
          // ... and then to the database, if we are allowed to do so.
          if (updateId != -1L) {
            updateManagerProvider.get().write(updateId, snapshot);
          }
        }
      }

      // Dispatched after the synchronized block ends, so listeners run without this lock held and
      // already see the swapped snapshot.
      updateCoordinator.dispatchChanged(UpdateInfo.this, changedKeys);
    }

    @Override public UpdateInfoSnapshot build() {
      // Order matters: the current entries come first, this editor's puts override them, then
      // exclusions delete. E.g. a snapshot {a=x, c=w} with put a=y, put b=z and remove b gives
      // {a=y, c=w}.
      Map<String, String> map = Maps.newHashMap(snapshot.getMap());
      map.putAll(getMap());

      for (String toRemove : excludedKeys) {
        map.remove(toRemove);
      }

      // The result wraps a map created for this call, so later changes to this editor do not alter
      // a snapshot that has already been built.
      return new UpdateInfoSnapshot(new Extras(map));
    }
  }
}
