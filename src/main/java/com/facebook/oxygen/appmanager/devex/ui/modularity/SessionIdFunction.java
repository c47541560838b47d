/*
 * Extracts the session id from a session state, letting listModuleSessions pass every returned id
 * to updateSessionIds through Lists.transform.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionState;
import com.google.common.base.Function;

class SessionIdFunction implements Function<ModuleSessionState, Long> {

    final ModularityFragment fragment;

    SessionIdFunction(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public Long apply(ModuleSessionState state) {
        return state.getSessionId();
    }
}
