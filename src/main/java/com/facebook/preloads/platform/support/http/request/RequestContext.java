package com.facebook.preloads.platform.support.http.request;

/**
 * Tags a request: the marker lets it pass soft restricted mode, and the same number charges its
 * traffic to an attribution category.
 */
public class RequestContext {
    public final int marker;
    public final int attributionTag;

    public RequestContext(int tag) {
        this.marker = tag;
        this.attributionTag = tag;
    }
}
