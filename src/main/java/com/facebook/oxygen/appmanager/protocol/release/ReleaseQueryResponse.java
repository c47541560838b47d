/*
 * Parses a release query reply into the synced flag, an eligibility token and an immutable list of
 * releases, choosing the JSON key by the query's flow. All work happens in the constructor, so the
 * getters only return stored values.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfoParser;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.http.method.ApiResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseQueryResponse implements ReleaseQueryResult {
  private boolean synced;
  private EligibilityToken token;
  private ImmutableList<ReleaseInfo> releases;

  public ReleaseQueryResponse(ReleaseQuery params, ApiResult result, ErrorLogger errorLogger) {
    try {
      JSONObject json = result.getJson();
      // A reply without synced counts as synced.
      this.synced = json.optBoolean("synced", true);
      this.token = EligibilityToken.fromJson(json);
      List<ReleaseInfo> releaseList = new ArrayList<>();
      JSONArray releasesJson;
      if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.NEKO_INSTALL) {
        // The direct install reply is a single object; wrapping it in a one-element array lets the
        // same loop parse it.
        JSONObject directInstall = json.optJSONObject("direct_install");
        if(directInstall != null) {
          releasesJson = new JSONArray();
          releasesJson.put(directInstall);
        }
        else {
          releasesJson = null;
        }
      }
      else if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.THIRD_PARTY_UPDATE) {
        releasesJson = json.optJSONArray("3rd_party_updates");
      }
      else if(params.getFlow() == ProtocolConstants.ReleaseQueryFlow.INITIAL_DISTRIBUTION_INSTALL) {
        releasesJson = json.optJSONArray("initial_distribution_install");
      }
      else {
        releasesJson = json.optJSONArray("updates");
      }

      // A missing key gives an empty list rather than null, so callers of getReleases need no null
      // check.
      if(releasesJson == null) {
        this.releases = ImmutableList.of();
        return;
      }

      for(int i = 0; i < releasesJson.length(); ++i) {
        // Entries the parser rejects come back null and are dropped, so the list can be shorter
        // than the array.
        ReleaseInfo info = ReleaseInfoParser.parse(releasesJson.getJSONObject(i), errorLogger);
        if(info != null) {
          releaseList.add(info);
        }
      }

      this.releases = ImmutableList.copyOf(releaseList);
    }
    catch(Throwable throwable) {
      // JSON errors, such as a non-object array element, reach the caller unchecked and no
      // response object is created.
      throw rethrowUnchecked(throwable);
    }
  }

  @Override
  public ImmutableList<ReleaseInfo> getReleases() {
    return this.releases;
  }

  @Override
  public boolean isSynced() {
    return this.synced;
  }

  @Override
  public EligibilityToken getToken() {
    return this.token;
  }

  // Rethrows checked exceptions such as JSONException without declaring them
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
