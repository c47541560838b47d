/*
 * Assembles field-selection strings of the form name{field,child{...}} by reflecting over classes
 * whose public static String fields name what to request. appendFieldValues walks a node class: it
 * skips optional fields missing from the allowed set, expands fields that carry a params class
 * through buildFieldPath, and recurses into fields that name a child node class. Each public build
 * method picks the root name, node class, allowed set and parameter map for one kind of query.
 * Feature flags decide whether the control-rule fields and the permissions field are added.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenParams;
import com.facebook.oxygen.appmanager.protocol.constants.NodeClass;
import com.facebook.oxygen.appmanager.protocol.constants.OptionalField;
import com.facebook.oxygen.appmanager.protocol.constants.ParamsClass;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the Graph API field selection strings used by release queries.
 */
public class ReleaseQueryBuilder {
  /**
   * Collects flags as the strings true or false; buildModuleInstallQuery merges them into the
   * parameter map, so they only reach the query where a params class names the key.
   */
  private static class ReleaseQueryFlags extends ExtrasBuilder {
    public ReleaseQueryFlags setActiveStatusOnly(boolean enable) {
      put("active_status_only", String.valueOf(enable));
      return this;
    }

    protected ReleaseQueryFlags setFilterBySplitName(boolean enable) {
      put("filter_by_split_name", String.valueOf(enable));
      return this;
    }
  }

  /**
   * Feature flags read during each build: the update-control-rules killswitch and the
   * permission-request removal gate.
   */
  private final Provider<FeatureFlags> controlRulesProvider;

  private InjectionContext providerScope;

  public static final ReleaseQueryBuilder createInstance(final InjectionContext injector, final Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ReleaseQueryBuilder(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ReleaseQueryBuilder(InjectionContext injector) {
    super();
    this.providerScope = new InjectionContext(0, injector);
    this.controlRulesProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, this.providerScope);
  }

  /**
   * Emits name{...} for one node class. Fields are visited in the order getFields returns them,
   * and a comma is written only between emitted values, so skipped fields leave no stray commas.
   * For example, a node with id, name and a child node owner holding id gives
   * updates{id,name,owner{id}}. Child nodes receive the set that already includes permissions when
   * withPermissionsField added it.
   */
  private void appendFieldValues(String name, Class<?> nodeClass, Set<String> allowedFields, StringBuilder builder, Map<String, String> params) throws IllegalAccessException {
    Set<String> fields = this.withPermissionsField(nodeClass, allowedFields);
    builder.append(name);
    builder.append("{");
    boolean appended = false;
    for(Field field : nodeClass.getFields()) {
      field.setAccessible(true);
      // Each public field must be a static String constant: get(null) reads the static value, and
      // the cast fails for any other type.
      String value = ((String)field.get(null));
      // Optional fields are only queried when they are explicitly allowed
      if(field.getAnnotation(OptionalField.class) != null && (fields == null || !fields.contains(value))) {
        continue;
      }

      ParamsClass paramsAnnotation = field.getAnnotation(ParamsClass.class);
      if(paramsAnnotation != null) {
        // A params field whose required parameters are missing comes back null and is then left
        // out entirely.
        value = this.buildFieldPath(value, paramsAnnotation.paramsClass(), params);
      }

      if(appended && value != null) {
        builder.append(",");
      }

      NodeClass nodeAnnotation = field.getAnnotation(NodeClass.class);
      if(nodeAnnotation != null && value != null) {
        // The child node is named by the possibly parameterised value and filtered by the same
        // allowed set.
        this.appendFieldValues(value, nodeAnnotation.nodeClass(), fields, builder, params);
      }
      else if(value != null) {
        builder.append(value);
      }

      if(value != null) {
        appended = true;
      }
    }

    builder.append("}");
  }

  /**
   * Appends .param(value) for each params-class field present in the map; for example
   * direct_install with package_name pkg.a and version 12 gives
   * direct_install.package_name(pkg.a).version(12). Returns null as soon as a non-optional
   * parameter is missing, and a null map behaves like an empty one.
   */
  String buildFieldPath(String name, Class<?> paramsClass, Map<String, String> params) throws IllegalAccessException {
    StringBuilder builder = new StringBuilder();
    builder.append(name);
    for(Field field : paramsClass.getFields()) {
      field.setAccessible(true);
      String paramName = ((String)field.get(null));
      if(params == null || !params.containsKey(paramName)) {
        // A missing parameter is only allowed when it is optional
        if(field.getAnnotation(OptionalField.class) == null) {
          return null;
        }
      }
      else {
        builder.append(".");
        builder.append(paramName);
        builder.append("(");
        builder.append(params.get(paramName));
        builder.append(")");
      }
    }

    return builder.toString();
  }

  public String buildQuery(String name, Class<?> nodeClass, Set<String> allowedFields, Map<String, String> params) throws IllegalAccessException {
    StringBuilder builder = new StringBuilder();
    this.appendFieldValues(name, nodeClass, allowedFields, builder, params);
    return builder.toString();
  }

  public String buildUpdatesQueryFiltered(List<String> algorithms, boolean includeFreeField) {
    try {
      return this.buildQuery("updates", ProtocolConstants.GraphApiFields.RELEASE_NODE.class, this.buildAllowedFields(includeFreeField), ReleaseQueryBuilder.algorithmsParams(algorithms));
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The set is mutable and only grows: is_free when requested, plus the two control-rule fields
   * unless the killswitch flag is on.
   */
  private Set<String> buildAllowedFields(boolean includeFreeField) {
    Set<String> allowedFields = new HashSet<>();
    if(includeFreeField) {
      allowedFields.add("is_free");
    }

    if(!this.controlRulesProvider.get().isEnabled("appmanager_update_control_rules_killswitch")) {
      allowedFields.add("oxygen_manifest_metadata");
      allowedFields.add("update_control_rules_override");
    }

    return allowedFields;
  }

  public String buildUpdatesQuery(List<String> algorithms) {
    try {
      return this.buildQuery("updates", ProtocolConstants.GraphApiFields.RELEASE_NODE.class, ImmutableSet.of("application_icon", "application_name"), ReleaseQueryBuilder.algorithmsParams(algorithms));
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The root is itself parameterised with package name and version; a null allowed set means
   * optional fields are skipped unless the permissions rule adds permissions.
   */
  public String buildDirectInstallQuery(String packageName, String version, List<String> algorithms) {
    try {
      return this.buildQuery(this.buildFieldPath("direct_install", ProtocolConstants.GraphApiParams.DIRECT_INSTALL_PARAMS.class, this.directInstallParams(packageName, version)), ProtocolConstants.GraphApiFields.RELEASE_NODE.class, null, ReleaseQueryBuilder.algorithmsParams(algorithms));
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public String buildWebInstallQuery(String token, List<String> algorithms) {
    try {
      return this.buildQuery(this.buildFieldPath("updates", ProtocolConstants.GraphApiParams.WEB_INSTALL_PARAMS.class, this.webInstallParams(token)), ProtocolConstants.GraphApiFields.RELEASE_NODE.class, ImmutableSet.of("application_icon", "application_name"), ReleaseQueryBuilder.algorithmsParams(algorithms));
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public String buildModuleInstallQuery(boolean includeFreeField, boolean filterBySplitName) {
    try {
      Map<String, String> params = ReleaseQueryBuilder.algorithmsParams(null);
      // active_status_only is always sent as false; filter_by_split_name is added, also as false,
      // only when split-name filtering is off, and is otherwise absent.
      ReleaseQueryFlags flags = new ReleaseQueryFlags().setActiveStatusOnly(false);
      if(!filterBySplitName) {
        flags.setFilterBySplitName(false);
      }

      // algorithmsParams(null) returns an empty mutable HashMap, so the flag entries can be added
      // to it.
      params.putAll(flags.build().getMap());
      Set<String> allowedFields;
      if(includeFreeField) {
        allowedFields = ImmutableSet.of("is_free");
      }
      else {
        // Null admits no optional fields other than permissions.
        allowedFields = null;
      }

      return this.buildQuery("updates", ProtocolConstants.GraphApiFields.RELEASE_NODE.class, allowedFields, params);
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private Map<String, String> directInstallParams(String packageName, String version) {
    Map<String, String> params = new HashMap<>();
    params.put("package_name", packageName);
    params.put("version", version);
    return params;
  }

  private synchronized Map<String, String> webInstallParams(String token) {
    Map<String, String> params = new HashMap<>();
    params.put("token", token);
    return params;
  }

  /**
   * A list a, b becomes algorithms=a,b; a null or empty list leaves the map empty, so no
   * algorithms parameter is emitted.
   */
  private static Map<String, String> algorithmsParams(List<String> algorithms) {
    Map<String, String> params = new HashMap<>();
    if(algorithms != null && !algorithms.isEmpty()) {
      params.put("algorithms", Joiner.on(",").join(algorithms));
    }

    return params;
  }

  public String buildThirdPartyUpdatesQuery(List<String> algorithms) {
    try {
      return this.buildQuery("3rd_party_updates", ProtocolConstants.GraphApiFields.RELEASE_NODE.class, null, ReleaseQueryBuilder.algorithmsParams(algorithms));
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public String buildInitialDistributionQuery(List<String> algorithms) {
    try {
      return this.buildQuery("initial_distribution_install", ProtocolConstants.GraphApiFields.RELEASE_NODE.class, ImmutableSet.of("application_name", "application_icon"), ReleaseQueryBuilder.algorithmsParams(algorithms));
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Token parameters shape the root path and no parameter map is passed, so nested fields that
   * need parameters resolve only if those parameters are optional.
   */
  public String buildEligibilityTokenQuery(TokenParams tokenParams) {
    try {
      return this.buildQuery(this.buildFieldPath("eligibility_token", ProtocolConstants.GraphApiParams.ELIGIBILITY_TOKEN_PARAMS.class, this.eligibilityTokenParams(tokenParams)), ProtocolConstants.GraphApiFields.ELIGIBILITY_TOKEN_NODE.class, null, null);
    }
    catch(IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private Map<String, String> eligibilityTokenParams(TokenParams tokenParams) {
    Map<String, String> params = new HashMap<>();
    params.put("url", tokenParams.getUrl());
    params.put("package_name", tokenParams.getPackageName());
    params.put("package_signature", tokenParams.getPackageSignature());
    // Client time is sent as a decimal string.
    params.put("client_time", Long.toString(tokenParams.getClientTime()));
    return params;
  }

  /**
   * Adds permissions only for the release node and only while removal is not in force; the result
   * is a new immutable set, so the caller's set is left as it was. For other node classes the
   * given set, null included, is returned unchanged.
   */
  synchronized Set<String> withPermissionsField(Class<?> nodeClass, Set<String> allowedFields) {
    // Classes are compared by name rather than by reference.
    if(!this.shouldRemovePermissionRequest() && nodeClass.getName().equals(ProtocolConstants.GraphApiFields.RELEASE_NODE.class.getName())) {
      if(allowedFields == null) {
        return ImmutableSet.of("permissions");
      }
      else {
        return new ImmutableSet.Builder<String>().addAll(allowedFields).add("permissions").build();
      }
    }

    return allowedFields;
  }

  private boolean shouldRemovePermissionRequest() {
    // Removal needs both API level 23 or higher and the removal flag; below 23 the flag is not
    // read and permissions are always requested.
    boolean removePermissions = Build.VERSION.SDK_INT >= 23 && this.controlRulesProvider.get().isEnabled("appmanager_remove_permission_request") ? true : false;
    return removePermissions;
  }
}
