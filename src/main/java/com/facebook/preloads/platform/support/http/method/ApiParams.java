package com.facebook.preloads.platform.support.http.method;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

public class ApiParams {
    private final ImmutableMultimap<String, String> params;

    private ApiParams(ApiParamsBuilder apiParamsBuilder) {
        this.params = ImmutableMultimap.copyOf(apiParamsBuilder.params);
    }

    public ImmutableMultimap<String, String> getParams() {
        return this.params;
    }

    public ApiParamsBuilder newBuilder() {
        return new ApiParamsBuilder(this);
    }

    public static class ApiParamsBuilder {
        private Multimap<String, String> params;

        public ApiParamsBuilder() {
            this.params = HashMultimap.create();
        }

        private ApiParamsBuilder(ApiParams apiParams) {
            this.params = HashMultimap.create(apiParams.params);
        }

        public ApiParamsBuilder replaceParam(String str, String str2) {
            removeParam(str);
            addParam(str, str2);
            return this;
        }

        public ApiParamsBuilder addParam(String str, String str2) {
            this.params.put(str, str2);
            return this;
        }

        public ApiParamsBuilder removeParam(String str) {
            this.params.removeAll(str);
            return this;
        }

        public ApiParams build() {
            return new ApiParams(this);
        }
    }
}
