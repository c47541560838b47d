/*
 * Turns a ReleaseQuery into a GET on "mobile_release_updates" whose parameters are builds, limit,
 * checksum and fields, in that order. Builds is a JSON object of the query's release filters, and
 * checksum is present only when the query has one. The server reply is wrapped in a
 * ReleaseQueryResponse, which gets the original query and the error logger.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link ApiMethod} that builds requests for Release info
 */
public class ReleaseUpdatesRequest implements ApiMethod<ReleaseQuery, ReleaseQueryResult> {
  private final Provider<RequestBuilderFactory> requestBuilder;
  private final Provider<ReleaseQueryBuilder> fieldEncoder;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionContext;

  /**
   * Enters the injector's scope only for the constructor, and exitScope runs in finally even if
   * construction throws.
   */
  public static final ReleaseUpdatesRequest create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ReleaseUpdatesRequest(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ReleaseUpdatesRequest(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.requestBuilder =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.requestBuilder, injectionContext);
    this.fieldEncoder =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_QUERY_BUILDER_ID, injectionContext);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
  }

  @Override
  public ApiRequest buildRequest(ReleaseQuery query) {
    ApiRequest.Builder builder = requestBuilder.get().newBuilder();
    builder.setPath("mobile_release_updates");
    builder.setMethod(ApiRequest.Method.GET);
    // Each helper appends to the same builder, so its order here is the order the parameters are
    // added.
    addBuildsParam(builder, query);
    addLimitParam(builder, query);
    addChecksumParam(builder, query);
    addFieldsParam(builder, query);
    return builder.build();
  }

  private void addLimitParam(ApiRequest.Builder requestBuilder, ReleaseQuery query) {
    requestBuilder.addParameter("limit", Integer.toString(query.getLimit()));
  }

  /**
   * If encoding throws JSONException, the builds parameter is dropped and the request still goes
   * out with limit, checksum and fields.
   */
  private void addBuildsParam(ApiRequest.Builder requestBuilder, ReleaseQuery query) {
    try {
      String buildFilterString = encodeBuildFilters(query.getReleaseFilters());
      requestBuilder.addParameter("builds", buildFilterString);
    } catch (JSONException e) {
      // Ignored; the request is sent without the builds parameter
    }
  }

  /**
   * Keys each filter by its name. For example, a filter named "a" with revision code 3 and
   * signature "s" gives {"a":{"version":3,"signature":"s"}}. An empty list gives "{}". A repeated
   * name keeps only the later filter, because put replaces the earlier value.
   */
  private String encodeBuildFilters(ImmutableList<ReleaseFilter> filters) throws JSONException {
    JSONObject filterList = new JSONObject();

    for (Iterator<ReleaseFilter> iter = filters.iterator(); iter.hasNext(); ) {
      ReleaseFilter current = iter.next();

      JSONObject currentJson = new JSONObject();
      currentJson.put("version", current.getRevisionCode());
      currentJson.put("signature", current.getSignature());

      filterList.put(current.getName(), currentJson);
    }

    return filterList.toString();
  }

  /**
   * A null checksum means no checksum parameter at all, rather than an empty one.
   */
  private void addChecksumParam(ApiRequest.Builder requestBuilder, ReleaseQuery query) {
    String checksum = query.getChecksum();
    if (checksum != null) {
      requestBuilder.addParameter("checksum", checksum);
    }
  }

  /**
   * The requested field names are joined into one string by the injected ReleaseQueryBuilder, and
   * the parameter is always added.
   */
  private void addFieldsParam(ApiRequest.Builder requestBuilder, ReleaseQuery query) {
    ImmutableList<String> encodedFields = query.getFields();
    String paramValue = fieldEncoder.get().encodeFields(encodedFields);
    requestBuilder.addParameter("fields", paramValue);
  }

  @Override
  public ReleaseQueryResult parseResponse(ReleaseQuery query, ApiResult response) {
    // Decoding is left to ReleaseQueryResponse, which gets the query so it can interpret the reply
    // against what was asked.
    return new ReleaseQueryResponse(query, response, errorReporter.get());
  }
}
