/*
 * Represents one module of an update entry: fixed identity fields plus a mutable set of string
 * extras, with a builder for fresh extras and an editor that saves changes. The extras live in an
 * UpdateModuleInfoExtras wrapper, whose wrapped Extras is replaced whole on save, and whose
 * accessors synchronize on the wrapper. edit() returns an editor that layers its puts and marked
 * removals over the current extras. On save, the editor merges them, swaps the wrapper's values,
 * writes them to the schema store when the module has an id, and then dispatches a module-changed
 * event if the store still holds the owning update.
 */
package com.facebook.oxygen.appmanager.update.info;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.database.UpdateSchemaProvider;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.signing.payload.PayloadParser;
import com.facebook.oxygen.common.verification.ExternalSignatureType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstracts the update module info fields exposed to the client such as
 * ID, module name, revision code etc.
 */
public class UpdateModuleInfo {

  /**
   * With a moduleId of -1, save updates memory and notifies listeners but skips the store write.
   */
  private final long moduleId;

  private final long updateId;

  private final String name;

  private final int revisionCode;
  private final Provider<UpdateSchemaProvider> stateStoreProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_SCHEMA_PROVIDER);
  private final Provider<UpdateInfoStore> updateStoreProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE);
  private final Provider<UpdateInfoListenerDispatcher> dispatcherProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER);
  private InjectionContext injectionContext;
  /**
   * The wrapper object stays the same for the module's life; only the values inside it are
   * replaced.
   */
  private final UpdateModuleInfoExtras extras;

  UpdateModuleInfo(
      InjectionContext injector,
      long moduleId,
      long updateId,
      String name,
      int revisionCode,
      Extras extras) {
    this.injectionContext = new InjectionContext(0, injector);
    this.moduleId = moduleId;
    this.updateId = updateId;
    this.name = name;
    this.revisionCode = revisionCode;
    this.extras = new UpdateModuleInfoExtras(extras);
  }

  // Module Info Fields
  public long getModuleId() {
    return moduleId;
  }

  public long getUpdateId() {
    return updateId;
  }

  public String getName() {
    return name;
  }

  public int getRevisionCode() {
    return revisionCode;
  }

  public UpdateModuleInfoExtras getExtras() {
    return extras;
  }

  public ReleaseModuleInfo toReleaseModuleInfo() {
    ImmutableList.Builder<String> externalSignatures = ImmutableList.builder();

    // A full APK signature is added only when present, so a module without one yields an empty
    // signature list.
    String fullApkSignature = extras.getReleaseFullApkSignature(null);
    if (fullApkSignature != null) {
      externalSignatures.add(fullApkSignature);
    }

    return new ReleaseModuleInfo(
        name,
        revisionCode,
        extras.getReleaseRemoteUri(null),
        extras.getReleaseFileHash((String) null),
        externalSignatures.build());
  }

  // Builder

  public static UpdateModuleInfoBuilder newBuilder() {
    return new UpdateModuleInfoBuilder();
  }

  /**
   * Typed setters write fixed keys into a plain extras map; a plain builder is tied to no module,
   * so only an editor from edit() can save.
   */
  public static class UpdateModuleInfoBuilder extends ExtrasBuilder {

    // Typed setters

    public UpdateModuleInfoBuilder setReleaseFileHash(String releaseFileHash) {
      putString("release_file_hash", releaseFileHash);
      return this;
    }

    public UpdateModuleInfoBuilder setReleaseRemoteUri(String releaseRemoteUri) {
      putString("release_remote_uri", releaseRemoteUri);
      return this;
    }

    public UpdateModuleInfoBuilder setReleaseFullApkSignature(String releaseFullApkSignature) {
      putString(
          "release_full_apk_signature",
          releaseFullApkSignature);
      return this;
    }

    public UpdateModuleInfoBuilder setModuleInfo(ReleaseModuleInfo releaseModuleInfo) {
      setReleaseFileHash(releaseModuleInfo.fileHash);
      setReleaseRemoteUri(releaseModuleInfo.fileDownloadUrl);
      // findMatching picks the FULL-type signature from the release's external signatures.
      setReleaseFullApkSignature(PayloadParser.findMatching(
          releaseModuleInfo.externalSignatures,
          ExternalSignatureType.AsSignatureType.FULL));
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadId(long downloadId) {
      putLong("download_id", downloadId);
      return this;
    }

    public UpdateModuleInfoBuilder setMultifileDownloadId(long multifileDownloadId) {
      putLong("multifile_download_id", multifileDownloadId);
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadApi(UpdateInfoContract.UseDownloaderApi downloadApi) {
      // Enums are stored by their int code, which UpdateInfoContract's fromInt maps back to the
      // constant.
      putInt("download_api", downloadApi.asInt());
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadAllowMetered(boolean isMeteredAllowed) {
      putBoolean("download_allow_metered", isMeteredAllowed);
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadLocalFile(String downloadLocalFile) {
      putString("download_local_file", downloadLocalFile);
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadPublicLocalFile(String downloadPublicLocalFile) {
      putString("download_public_local_file", downloadPublicLocalFile);
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadStatus(int downloadStatus) {
      putInt("download_status", downloadStatus);
      return this;
    }

    public UpdateModuleInfoBuilder setDownloadReason(int downloadReason) {
      putInt("download_reason", downloadReason);
      return this;
    }

    public UpdateModuleInfoBuilder setLocalApkFile(String localApkFile) {
      putString("local_apk_file", localApkFile);
      return this;
    }

    public UpdateModuleInfoBuilder setSandboxedLocalFile(String sandboxedLocalFile) {
      putString("sandboxed_local_file", sandboxedLocalFile);
      return this;
    }

    // A plain builder has no backing entry to write to.
    public void save() {
      throw new IllegalStateException("Cannot save state.");
    }

    @Override
    public String toString() {
      UpdateModuleInfoExtras newExtras = new UpdateModuleInfoExtras(build());
      return newExtras.toString();
    }

    // Narrow the return type to being UpdateModuleInfoBuilder

    public UpdateModuleInfoBuilder putString(String key, String value) {
      // The narrowed overrides return this builder type, so chained calls keep access to the typed
      // setters; putString writes through the base put.
      super.put(key, value);
      return this;
    }

    public UpdateModuleInfoBuilder putLong(String key, long value) {
      super.putLong(key, value);
      return this;
    }

    public UpdateModuleInfoBuilder putInt(String key, int value) {
      super.putInt(key, value);
      return this;
    }

    public UpdateModuleInfoBuilder putBoolean(String key, boolean value) {
      super.putBoolean(key, value);
      return this;
    }

    public UpdateModuleInfoBuilder putAll(Extras other) {
      super.putAll(other);
      return this;
    }

    public UpdateModuleInfoBuilder remove(String key) {
      super.remove(key);
      return this;
    }
  }

  /**
   * Each call returns a new editor with no puts and no removals; nothing changes until its save
   * runs.
   */
  public UpdateModuleInfoBuilder edit() {
    return new UpdateModuleInfoEditor();
  }

  public class UpdateModuleInfoEditor extends UpdateModuleInfoBuilder {

    private final Set<String> removedKeys = new HashSet<>();

    /**
     * Unlike the base builder, removal only records the key. build drops it after applying the
     * puts, so a key that is both put and removed in one edit ends up removed.
     */
    @Override
    public UpdateModuleInfoEditor remove(String key) {
      return markRemoved(key);
    }

    public UpdateModuleInfoEditor markRemoved(String key) {
      removedKeys.add(key);
      return this;
    }

    // It does not check if there are any changes.
    // If the contents of Builder are same as the wrapped one,
    // it will write redundant data.
    @Override
    public void save() {
      // Changed fields are every key put in this editor plus every removed key, whether or not the
      // value differs. For example, with current values {a=1,b=2}, putString("b","2") and
      // remove("a") report {a,b}, though only a changed.
      final Set<String> changedFields = new HashSet<>();

      // Locking on the module makes the merge, the swap and the store write one step with respect
      // to other saves on the same module.
      synchronized (UpdateModuleInfo.this) {
        changedFields.addAll(getMap().keySet());
        changedFields.addAll(removedKeys);

        // build() reads the current extras inside the lock, so two concurrent saves cannot both
        // merge over the same old values.
        extras.replaceValues(build());
        if (moduleId != -1L) {
          stateStoreProvider.get().write(moduleId, extras);
        }
      }

      // The lookup and dispatch run after the lock is released, so listeners are called without
      // the module lock held; an update missing from the store gets no event.
      final Optional<UpdateInfo> optionalUpdate = updateStoreProvider.get().get(updateId);
      if (optionalUpdate.isPresent()) {
        dispatcherProvider.get().dispatchModuleChanged(optionalUpdate.get(), UpdateModuleInfo.this, changedFields);
      }
    }

    @Override
    public Extras build() {
      // Merge order: current values first, then the editor's puts overwrite them, then removed
      // keys are dropped. For example, current {a=1,b=2} with put b=3 and remove a gives {b=3}.
      final Map<String, String> buildCombined = new HashMap<>(extras.getMap());
      final Map<String, String> editorPart = getMap();
      buildCombined.putAll(editorPart);

      for (String key : removedKeys) {
        buildCombined.remove(key);
      }

      return new Extras(buildCombined);
    }
  }

  /**
   * Looks up the module factory bound for the given injector and casts it to
   * UpdateModuleInfoFactory.
   */
  public static UpdateModuleInfoFactory getFactory(InjectionContext injector) {
    return (UpdateModuleInfoFactory) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.UPDATE_MODULE_INFO_FACTORY,
        injector,
        null);
  }

  /**
   * Wraps a replaceable Extras. Every accessor is synchronized on this wrapper, so each read uses
   * one set of values even while a save swaps them.
   */
  public static class UpdateModuleInfoExtras extends Extras {

    private Extras values;

    public UpdateModuleInfoExtras(Extras values) {
      this.values = values;
    }

    // Collection
    @Override
    public synchronized boolean containsKey(String key) {
      return values.containsKey(key);
    }

    // Fetch Accessors
    @Override
    public synchronized String getString(String key, String defaultValue) {
      return values.getString(key, defaultValue);
    }

    @Override
    public synchronized long getLong(String key, long defaultValue) {
      return values.getLong(key, defaultValue);
    }

    @Override
    public synchronized int getInt(String key, int defaultValue) {
      return values.getInt(key, defaultValue);
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defaultValue) {
      return values.getBoolean(key, defaultValue);
    }

    // Module Info Accessors
    public synchronized String getReleaseFileHash(String defaultValue) {
      return getString("release_file_hash", defaultValue);
    }

    public synchronized String getReleaseRemoteUri(String defaultValue) {
      return getString("release_remote_uri", defaultValue);
    }

    public synchronized String getReleaseFullApkSignature(String defaultValue) {
      return getString("release_full_apk_signature", defaultValue);
    }

    public synchronized long getDownloadId(long defaultValue) {
      return getLong("download_id", defaultValue);
    }

    public synchronized long getMultifileDownloadId(long defaultValue) {
      return getLong("multifile_download_id", defaultValue);
    }

    public synchronized String getDownloadLocalFile(String defaultValue) {
      return getString("download_local_file", defaultValue);
    }

    public synchronized String getDownloadPublicLocalFile(String defaultValue) {
      return getString("download_public_local_file", defaultValue);
    }

    public synchronized int getDownloadStatus(int defaultValue) {
      return getInt("download_status", defaultValue);
    }

    public synchronized String getLocalApkFile(String defaultValue) {
      return getString("local_apk_file", defaultValue);
    }

    public synchronized String getSandboxedLocalFile(String defaultValue) {
      return getString("sandboxed_local_file", defaultValue);
    }

    // Replaces the wrapped values after an edit is saved
    private synchronized void replaceValues(Extras other) {
      // Called from the editor's save while it holds the module lock; a reader holding the wrapper
      // lock sees either the old values or the new ones.
      this.values = other;
    }

    @Override
    public synchronized UpdateModuleInfoBuilder toBuilder() {
      // Returns a plain builder whose save throws, so changes made through it cannot be saved to
      // this module; edit() is the path that persists changes.
      UpdateModuleInfoBuilder builder = new UpdateModuleInfoBuilder();
      builder.putAll(values);
      return builder;
    }

    @Override
    public synchronized Map<String, String> getMap() {
      // Returns the wrapped values' map, not a merged view, so an editor's pending changes appear
      // only after it saves.
      return values.getMap();
    }
  }

  @Override
  public String toString() {
    return UpdateModuleInfoFormatter.describe(this);
  }
}
