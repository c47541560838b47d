/*
 * Turns a ReleaseQuery into an authenticated GET to mobile_release_updates and parses the reply
 * into a ReleaseQueryResponse. buildRequest adds parameters in a fixed order: flow, then limit and
 * a builds JSON of the query's filters, then checksum, then a fields string from
 * ReleaseQueryBuilder chosen by flow. Shared preferences, feature flags and logging flags are read
 * through providers while each request is built, so their current values shape it.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenParams;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.ui.experiments.LoggingFlags;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseQueryRequestFactory implements ApiMethod<ReleaseQuery, ReleaseQueryResult> {
  private final Provider<PreloadSdkChecker> installerProvider;
  private final Provider<ReleaseQueryBuilder> queryBuilderProvider;
  private final Provider<RequestBuilder> requestBuilderProvider;
  /**
   * Feature flags; only the response-verification rollout flag is read here.
   */
  private final Provider<FeatureFlags> settingsProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<TokenRequestFactory> tokenStoreProvider;
  /**
   * Logging flag whose value is passed on as includeFreeField.
   */
  private final Provider<LoggingFlags> uiStateProvider;
  private InjectionContext providerScope;

  public static final ReleaseQueryRequestFactory createInstance(final InjectionContext injector, final Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ReleaseQueryRequestFactory(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ReleaseQueryRequestFactory(InjectionContext injector) {
    super();
    this.providerScope = new InjectionContext(0, injector);
    this.requestBuilderProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.requestBuilder, this.providerScope);
    this.settingsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, this.providerScope);
    this.sharedPreferencesProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.providerScope);
    this.installerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOAD_SDK_CHECKER, this.providerScope);
    this.tokenStoreProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.TOKEN_REQUEST_FACTORY, this.providerScope);
    this.queryBuilderProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_QUERY_BUILDER_ID, this.providerScope);
    this.uiStateProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.LOGGING_FLAGS, this.providerScope);
    this.errorReporterProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.providerScope);
  }

  @Override
  public ApiRequest buildRequest(ReleaseQuery params) {
    try {
      ApiRequest.Builder builder = this.requestBuilderProvider.get().newBuilder();
      builder.setPath("mobile_release_updates");
      builder.setMethod(ApiRequest.Method.GET);
      builder.setTimeoutSeconds(params.getTimeoutSeconds());
      this.addFlowParam(builder, params);
      try {
        this.addReleaseFilters(builder, params);
      }
      catch(JSONException e) {
        // The wrapped IOException is then rethrown unchecked by the outer catch, so callers can
        // receive an undeclared IOException.
        throw new IOException(e);
      }

      this.addChecksumParam(builder, params);
      this.addFieldsParam(builder, params);
      // Response verification is switched on only by the rollout flag; otherwise the builder's
      // default stands.
      if(this.settingsProvider.get().isEnabled("appmanager_response_verify_rollout")) {
        builder.setVerifyResponse(true);
      }

      builder.setRequiresAuth(true);
      return builder.build();
    }
    catch(Throwable throwable) {
      throw rethrowUnchecked(throwable);
    }
  }

  private void addFlowParam(ApiRequest.Builder builder, ReleaseQuery params) {
    builder.addParam("flow", params.getFlow().protocolName());
  }

  private void addReleaseFilters(ApiRequest.Builder builder, ReleaseQuery params) throws JSONException {
    // NEKO_INSTALL sends only flow, checksum and fields, with no limit, builds, package filter or
    // debug parameters; its first filter is used by buildReleaseQuery instead.
    if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.NEKO_INSTALL) {
      return;
    }

    builder.addParam("limit", Integer.toString(params.getLimit()));
    // Rollout tokens are sent unless this preference is explicitly false.
    boolean useTokens = this.sharedPreferencesProvider.get().getBoolean("/oxygen/app_manager/rollout/use_tokens", true);
    List filters = params.getFilters();
    JSONObject builds = new JSONObject();
    // builds maps each filter name to its own object, and a later filter with the same name
    // replaces the earlier one. For example, a preloaded, not updated filter pkg.a at version 100
    // and target SDK 30 gives
    // {"pkg.a":{"target_sdk":30,"version":100,"is_preloaded":true,"is_updated":false}}.
    for(ReleaseFilter filter : (List<ReleaseFilter>) filters) {
      JSONObject build = new JSONObject();
      builds.put(filter.getName(), build);
      // GreaterThanVersionCode is left implicit; every other type writes its name.
      if(filter.getType() != ReleaseFilter.FilterType.GreaterThanVersionCode) {
        build.put("filter_type", filter.getType().name);
      }

      build.put("target_sdk", filter.getTargetSdk());
      build.put("version", filter.getVersionCode());
      build.put("is_preloaded", filter.isPreloaded());
      build.put("is_updated", filter.isUpdated());
      // A zero factory version counts as absent and is omitted.
      if(filter.getFactoryVersion() != 0) {
        build.put("factory_version", filter.getFactoryVersion());
      }

      if(filter.getSignature() != null) {
        build.put("signature", filter.getSignature());
      }

      if(!filter.getConditions().isEmpty()) {
        JSONObject modules = new JSONObject();
        build.put("modules", modules);
        Iterator moduleIterator = filter.getConditions().iterator();
        while(moduleIterator.hasNext()) {
          ReleaseFilter.Condition module = (ReleaseFilter.Condition) moduleIterator.next();
          JSONObject moduleJson = new JSONObject();
          modules.put(module.name, moduleJson);
          // A zero revision leaves the module's object empty, but the module name is still listed.
          if(module.versionCode != 0) {
            moduleJson.put("revision_code", module.versionCode);
          }
        }
      }

      // Needs both a hash and the use_tokens preference.
      if(filter.getHash() != null && useTokens) {
        build.put("rollout_token", filter.getHash());
      }
    }

    builder.addParam("builds", builds.toString());
    // Package filtering is on unless 0 is sent; nothing is sent when it is wanted.
    if(!params.usePackageFilter()) {
      builder.addParam("use_package_filter", "0");
    }

    // release_debug=1 is added when either the debug preference or the query's own flag is set.
    if(!this.sharedPreferencesProvider.get().getBoolean("/oxygen/app_manager/debug/force_release_filter_debugging", false) && !params.isReleaseDebug()) {
      return;
    }

    builder.addParam("release_debug", "1");
  }

  private void addChecksumParam(ApiRequest.Builder builder, ReleaseQuery params) {
    String checksum = params.getChecksum();
    if(checksum != null) {
      builder.addParam("checksum", checksum);
    }
  }

  /**
   * The fields value joins the release query, the literal synced and, when isTritiumSdk holds and
   * token parameters are available, the eligibility token query, separated by a comma and space.
   */
  private void addFieldsParam(ApiRequest.Builder builder, ReleaseQuery params) {
    StringBuilder fields = new StringBuilder();
    String releaseQuery = this.buildReleaseQuery(params, this.uiStateProvider.get().isLoggingEnabled());
    fields.append(releaseQuery);
    fields.append(", ");
    fields.append("synced");
    if(this.installerProvider.get().isTritiumSdk()) {
      TokenParams tokenParams = this.tokenStoreProvider.get().createRequest();
      if(tokenParams != null) {
        fields.append(", ");
        fields.append(this.queryBuilderProvider.get().buildEligibilityTokenQuery(tokenParams));
      }
    }

    builder.addParam("fields", fields.toString());
  }

  /**
   * Picks the query builder by flow; any flow not listed falls through to the filtered updates
   * query.
   */
  private String buildReleaseQuery(ReleaseQuery params, boolean includeFreeField) {
    if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.NEKO_INSTALL) {
      // Reads the first filter, so a NEKO_INSTALL query with no filters throws
      // IndexOutOfBoundsException.
      ReleaseFilter filter = (ReleaseFilter) params.getFilters().get(0);
      return this.queryBuilderProvider.get().buildDirectInstallQuery(filter.getName(), Integer.toString(filter.getVersionCode()), params.getAlgorithms());
    }
    else if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.WEB_INSTALL) {
      return this.queryBuilderProvider.get().buildWebInstallQuery(params.getWebInstallToken(), params.getAlgorithms());
    }
    else if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.INITIAL_DISTRIBUTION_INSTALL) {
      return this.queryBuilderProvider.get().buildInitialDistributionQuery(params.getAlgorithms());
    }
    else if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.HOME_DETAILS) {
      return this.queryBuilderProvider.get().buildUpdatesQuery(params.getAlgorithms());
    }
    else if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.MODULE_INSTALL) {
      // Debug queries pass false, which sends filter_by_split_name=false; other queries leave it
      // out.
      return this.queryBuilderProvider.get().buildModuleInstallQuery(includeFreeField, !params.isReleaseDebug());
    }
    else {
      return this.queryBuilderProvider.get().buildUpdatesQueryFiltered(params.getAlgorithms(), includeFreeField);
    }
  }

  @Override
  public ReleaseQueryResult parseResponse(ReleaseQuery params, ApiResult result) {
    // Parsing runs at once in the response constructor, which throws if the reply JSON cannot be
    // read; the error logger goes to the per-release parser.
    return new ReleaseQueryResponse(params, result, this.errorReporterProvider.get());
  }

  // Rethrows checked exceptions such as IOException without declaring them
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
