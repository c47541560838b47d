/*
 * Calls the API method picked in the fragment's method spinner on the background executor, then
 * posts the outcome to the UI executor for ResultDisplayRunnable to show. Install and delete
 * return a session id, which is also merged into the fragment's session id list so later cancel
 * and state calls can pick it. Any throwable, including one for an unknown method name, becomes
 * the result instead of escaping, so the display step runs either way.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

class MethodCallRunnable implements Runnable {
    final ModularityFragment fragment;

    MethodCallRunnable(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void run() {
        String methodName = fragment.methodNameSpinner.getSelectedItem().toString();
        Object result;

        try {
            // The labels must match the strings built in setupMethodSpinner; any other name
            // reaches the default branch and is shown as a failed call.
            switch (methodName) {

                case "install":
                    long sessionId =
                            fragment.moduleManager.get().install(fragment.getSelectedModuleNames(), false);
                    fragment.updateSessionIds(sessionId);
                    result = sessionId;
                    break;

                case "delete":
                    sessionId = fragment.moduleManager.get().delete(fragment.getSelectedModuleNames());
                    fragment.updateSessionIds(sessionId);
                    result = sessionId;
                    break;

                case "get_module_session_state":
                    result = fragment.getModuleSessionState();
                    break;

                case "get_all_module_session_states":
                    result = fragment.listModuleSessions();
                    break;

                case "cancel":
                    result = fragment.moduleManager.get().cancel(fragment.getSelectedSessionId());
                    break;

                case "get_module_files":
                    result = fragment.getModuleFilesSummary();
                    break;

                default:
                    throw new RuntimeException("Unknown method requested from test fragment.");
            }
        } catch (Throwable e) {
            result = e;
        }
        // A throwable is posted as the result like any other value; ResultDisplayRunnable tells
        // the two apart with instanceof.
        fragment.executor
                .get()
                .execute(new ResultDisplayRunnable(this, methodName, result));
    }
}
