package com.facebook.preloads.platform.support.http.listener;

import com.facebook.preloads.platform.support.http.request.RequestContext;

/**
 * Hears when a tagged request starts and ends on the current thread.
 */
public interface TrafficTagListener {
    void onStart(RequestContext requestContext);

    void onEnd(RequestContext requestContext);
}
