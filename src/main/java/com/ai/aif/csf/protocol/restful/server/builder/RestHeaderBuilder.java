/*
 * Wraps one full HTTP request and reads its headers through netty's header lookup, which ignores
 * the case of names. The builder keeps only a reference, so each call sees the request as it is at
 * that moment.
 */
package com.ai.aif.csf.protocol.restful.server.builder;

import com.ai.aif.csf.protocol.restful.http.PrivateHeaders;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取rest请求的HTTP头（名称不区分大小写）
 */
public class RestHeaderBuilder {

    private final FullHttpRequest fullHttpRequest;

    public static RestHeaderBuilder newBuilder(FullHttpRequest fullHttpRequest) {
        return new RestHeaderBuilder(fullHttpRequest);
    }

    private RestHeaderBuilder(FullHttpRequest fullHttpRequest) {
        this.fullHttpRequest = fullHttpRequest;
    }

    /**
     * 是否IE浏览器发出的请求
     */
    public boolean isIE() {
        String userAgent = getHeader(HttpHeaderNames.USER_AGENT.toString());
        // A missing User-Agent gives false rather than an error.
        return userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"));
    }

    /**
     * 服务版本，取自 csf_version 头
     */
    public String getVersion() {
        return getHeader(PrivateHeaders.ClientType.CSF_VERSION);
    }

    public boolean isKeepAlive() {
        return HttpUtil.isKeepAlive(fullHttpRequest);
    }

    public String getHeader(String name) {
        return fullHttpRequest.headers().get(name);
    }

    /**
     * 全部HTTP头的新副本，可修改
     */
    public Map<String, String> getHeaders() {
        // The plain HashMap loses the case-insensitive lookup, so callers must use names spelled
        // as the request sent them. A name sent more than once keeps only the value iterated last.
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, String> entry : fullHttpRequest.headers()) {
            headers.put(entry.getKey(), entry.getValue());
        }
        return headers;
    }
}
