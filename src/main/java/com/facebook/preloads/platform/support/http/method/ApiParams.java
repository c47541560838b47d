/*
 * Immutable multi-valued request parameters built through a mutable builder. build copies the
 * builder's multimap, so later builder changes never reach built params, and newBuilder starts
 * from a copy of existing params.
 */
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

    /**
     * Backed by a HashMultimap, so adding the same name and value twice keeps one entry, while
     * different values for one name accumulate.
     */
    public static class ApiParamsBuilder {
        private Multimap<String, String> params;

        public ApiParamsBuilder() {
            this.params = HashMultimap.create();
        }

        private ApiParamsBuilder(ApiParams apiParams) {
            this.params = HashMultimap.create(apiParams.params);
        }

        /**
         * Removes every existing value for the name first, leaving that single value.
         */
        public ApiParamsBuilder replaceParam(String name, String value) {
            removeParam(name);
            addParam(name, value);
            return this;
        }

        public ApiParamsBuilder addParam(String name, String value) {
            this.params.put(name, value);
            return this;
        }

        public ApiParamsBuilder removeParam(String name) {
            this.params.removeAll(name);
            return this;
        }

        public ApiParams build() {
            return new ApiParams(this);
        }
    }
}
