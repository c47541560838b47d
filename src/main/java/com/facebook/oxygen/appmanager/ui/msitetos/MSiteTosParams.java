/*
 * Local aliases for the mobile-site terms experiment parameter keys. Parameters read as strings
 * are typed char and those read as booleans are typed short, matching how the handler and manager
 * read them.
 */
package com.facebook.oxygen.appmanager.ui.msitetos;

import com.facebook.qe.params.ExperimentParams;

public final class MSiteTosParams {

    public static final char allowedAppsParam = ExperimentParams.msiteTosAllowedApps;

    public static final short tosRequiredParam = ExperimentParams.msiteTosRequired;

    public static final char allowedPathParam = ExperimentParams.msiteTosAllowedPath;

    public static final char resetHashParam = ExperimentParams.msiteTosResetHash;

    public static final short tosPromptParam = ExperimentParams.msiteTosPrompt;
}
