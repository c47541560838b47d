/*
 * Immutable description of one API call, made only through its Builder: the constructor builds the
 * builder's params, files and headers into final fields, and newBuilder copies everything back
 * into a new Builder so a variant can be made without touching the original.
 */
package com.facebook.preloads.platform.support.http.method;

import com.facebook.preloads.platform.common.secret.Secret;
import com.google.common.collect.ImmutableList;

import okhttp3.Headers;

/**
 * What an {@link ApiMethod} asks of the server: path under the endpoint, method, params, files
 * and how the call is made.
 */
public class ApiRequest {
    public enum Method {
        GET,
        POST
    }

    private final String path;
    private final Method method;
    private final ApiParams params;
    /**
     * Immutable list, so the files of a built request cannot change afterwards.
     */
    private final ImmutableList<FilePart> files;
    private final Headers headers;
    private final boolean signed;
    private final boolean zeroRated;
    private final boolean tokenHeaders;
    private final int timeoutSeconds;
    private final Secret accessToken;

    /**
     * Files and headers are built into new immutable objects here, so later changes to the builder
     * leave this request's files and headers alone.
     */
    private ApiRequest(Builder builder) {
        this.path = builder.path;
        this.method = builder.method;
        this.params = builder.params.build();
        this.files = builder.files.build();
        this.headers = builder.headers.build();
        this.signed = builder.signed;
        this.zeroRated = builder.zeroRated;
        this.tokenHeaders = builder.tokenHeaders;
        this.timeoutSeconds = builder.timeoutSeconds;
        this.accessToken = builder.accessToken;
    }

    public String path() {
        return path;
    }

    public Method method() {
        return method;
    }

    public ApiParams params() {
        return params;
    }

    public ImmutableList<FilePart> files() {
        return files;
    }

    public Headers headers() {
        return headers;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isZeroRated() {
        return zeroRated;
    }

    public boolean usesTokenHeaders() {
        return tokenHeaders;
    }

    public int timeoutSeconds() {
        return timeoutSeconds;
    }

    public Secret accessToken() {
        return accessToken;
    }

    /**
     * Copies every field into a new Builder: files are re-added to its own list and headers go
     * through OkHttp's Headers.newBuilder, which copies them, so editing the copy leaves this
     * request's files and headers unchanged.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.path = path;
        builder.method = method;
        builder.params = params.newBuilder();
        builder.files.addAll(files);
        builder.headers = headers.newBuilder();
        builder.signed = signed;
        builder.zeroRated = zeroRated;
        builder.tokenHeaders = tokenHeaders;
        builder.timeoutSeconds = timeoutSeconds;
        builder.accessToken = accessToken;
        return builder;
    }

    /** A GET with no params, files or headers until set. */
    public static class Builder {
        /**
         * Unless set, path is "", every flag is false, the timeout is 0 and the access token is
         * null.
         */
        private String path = "";
        private Method method = Method.GET;
        private ApiParams.ApiParamsBuilder params = new ApiParams.ApiParamsBuilder();
        /**
         * Final because newBuilder adds into it instead of replacing it.
         */
        private final ImmutableList.Builder<FilePart> files = ImmutableList.builder();
        private Headers.Builder headers = new Headers.Builder();
        private boolean signed;
        private boolean zeroRated;
        private boolean tokenHeaders;
        private int timeoutSeconds;
        private Secret accessToken;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setMethod(Method method) {
            this.method = method;
            return this;
        }

        public Builder addParam(String name, String value) {
            params.addParam(name, value);
            return this;
        }

        public Builder addFile(FilePart file) {
            files.add(file);
            return this;
        }

        public Builder addHeader(String name, String value) {
            // Appends rather than replaces, so a repeated name yields several headers; OkHttp's
            // add throws IllegalArgumentException for names or values with characters it does not
            // allow.
            headers.add(name, value);
            return this;
        }

        /** Signs the request and verifies the server's signature of the response. */
        public Builder setVerifyResponse(boolean signed) {
            // Stored in the field signed and read back through isSigned.
            this.signed = signed;
            return this;
        }

        public Builder setZeroRated(boolean zeroRated) {
            this.zeroRated = zeroRated;
            return this;
        }

        /** Marks the request as sent with the user's token. */
        public Builder setRequiresAuth(boolean tokenHeaders) {
            // Stored as tokenHeaders and read back through usesTokenHeaders.
            this.tokenHeaders = tokenHeaders;
            return this;
        }

        public Builder setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder setAccessToken(Secret accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public ApiRequest build() {
            // May be called again; each call makes a new request from the builder's state at that
            // moment.
            return new ApiRequest(this);
        }
    }
}
