/*
 * Binds a TokenParams request to the client so that fetchEligibilityTokenAsync can run it on the
 * executor. fetchEligibilityToken syncs the profile first, and it stores any non-null token it
 * gets back in the eligibility token store.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenParams;

import java.util.concurrent.Callable;

/**
 * A Callable that fetches an eligibility token
 */
class TokenCallable implements Callable<EligibilityToken> {
  final ReleaseProtocolClient releaseProtocolClient;
  final TokenParams request;

  TokenCallable(ReleaseProtocolClient releaseProtocolClient, TokenParams request) {
    this.releaseProtocolClient = releaseProtocolClient;
    this.request = request;
  }

  @Override
  public EligibilityToken call() {
    return fetchToken();
  }

  public EligibilityToken fetchToken() {
    return releaseProtocolClient.fetchEligibilityToken(request);
  }
}
