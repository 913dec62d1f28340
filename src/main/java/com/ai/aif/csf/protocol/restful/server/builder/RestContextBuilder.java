/*
 * Splits the request path into context path, domain and service code once, at construction, so the
 * three accessors only return the cached segments.
 */
package com.ai.aif.csf.protocol.restful.server.builder;

import com.ai.aif.csf.protocol.restful.server.utils.RestFulUtil;

import io.netty.handler.codec.http.FullHttpRequest;

public class RestContextBuilder {

    private FullHttpRequest fullHttpRequest;

    private String contextPath;

    private String domain;

    private String serviceCode;

    public static RestContextBuilder newBuilder(FullHttpRequest fullHttpRequest) {
        return new RestContextBuilder(fullHttpRequest);
    }

    private RestContextBuilder(FullHttpRequest fullHttpRequest) {
        this.fullHttpRequest = fullHttpRequest;
        build();
    }

    private void build() {
        String uri = RestFulUtil.getPath(fullHttpRequest.uri());
        String[] strs = uri.split("/");
        // For a path "ctx/dom/svc/extra" this yields ctx, dom and svc, ignoring the rest, and
        // missing segments become "". String.split keeps a leading empty segment, so a path
        // starting with '/' would leave contextPath empty and shift the others.
        this.contextPath = strs.length > 0 ? strs[0] : "";
        this.domain = strs.length > 1 ? strs[1] : "";
        this.serviceCode = strs.length > 2 ? strs[2] : "";
    }

    public String contextPath() {
        return contextPath;
    }

    public String domain() {
        return domain;
    }

    public String serviceCode() {
        return serviceCode;
    }
}
