/*
 * Formats the outcome of one method call into the fragment's result view and runs on the UI
 * executor after MethodCallRunnable finishes. A throwable prints its class and message; any other
 * value prints its string form, so a session id shows as a number and a list of states as the
 * list's text.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

class ResultDisplayRunnable implements Runnable {
    final String methodName;
    final Object result;
    final MethodCallRunnable runner;

    ResultDisplayRunnable(
            MethodCallRunnable methodCallRunnable, String str, Object obj) {

        runner = methodCallRunnable;
        methodName = str;
        result = obj;
    }

    @Override
    public void run() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Called method: ");
        buffer.append(methodName);
        buffer.append("\n");
        if (result instanceof Throwable) {
            buffer.append("Call failled with ");
            buffer.append(result.getClass());
            buffer.append(":\n");
            buffer.append(((Throwable) result).getMessage());
        } else {
            buffer.append("Call succeeded with result:\n");
            // A null result appends the text null.
            buffer.append(result);
        }
        runner.fragment.resultView.setText(buffer.toString());
    }
}
