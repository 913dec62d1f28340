/*
 * Base for server-side views of a Netty FullHttpRequest. The constructor builds header, parameter
 * and context helpers from the request, and most getters delegate to those helpers or to the
 * request itself. Subclasses supply busiParam and sysParam and can read the body through
 * byteContent. The caller's ip is resolved once, at construction, preferring the X-Forwarded-For
 * header over the socket's remote address.
 */
package com.ai.aif.csf.protocol.restful.server.abs;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.protocol.restful.http.PrivateHeaders;
import com.ai.aif.csf.protocol.restful.server.api.IRestRequest;
import com.ai.aif.csf.protocol.restful.server.builder.RestContextBuilder;
import com.ai.aif.csf.protocol.restful.server.builder.RestHeaderBuilder;
import com.ai.aif.csf.protocol.restful.server.builder.RestParamBuilder;
import com.ai.aif.csf.protocol.restful.server.utils.HttpUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.net.InetSocketAddress;
import java.util.Map;

public abstract class BaseRestRequest implements IRestRequest {

    protected FullHttpRequest fullHttpRequest;

    protected RestHeaderBuilder headerBuilder;

    protected RestParamBuilder paramBuilder;

    protected RestContextBuilder contextBuilder;

    protected String ip;

    protected boolean isIE;

    protected Category.SerializeType serializeType;

    protected BaseRestRequest(
        ChannelHandlerContext ctx,
        FullHttpRequest fullHttpRequest,
        Category.SerializeType serializeType
    ) {

        this.serializeType = serializeType;
        this.fullHttpRequest = fullHttpRequest;
        // Headers are parsed first because the IE flag they yield is needed to build the parameter
        // helper two lines below.
        headerBuilder =
            RestHeaderBuilder.newBuilder(fullHttpRequest);
        isIE = headerBuilder.isIE();
        paramBuilder = RestParamBuilder.newBuilder(fullHttpRequest, isIE);
        contextBuilder = RestContextBuilder.newBuilder(fullHttpRequest);
        // setIp reads headerBuilder, so it must run after headerBuilder has been assigned.
        setIp(ctx);
    }

    @Override
    public String serviceCode() {
        return contextBuilder.serviceCode();
    }

    @Override
    public String version() {
        return headerBuilder.getVersion();
    }

    @Override
    public abstract Map busiParam();

    @Override
    public abstract Map sysParam();

    protected ByteBuf byteContent() {
        return fullHttpRequest.content();
    }

    @Override
    public boolean isIE() {
        return isIE;
    }

    @Override
    public long uuid() {
        // Reads the uuid query parameter that URIBuilder appends, so "?uuid=42" gives 42.
        // Long.valueOf throws NumberFormatException if the parameter is null or not numeric.
        return Long.valueOf(paramBuilder.getParam("uuid"));
    }

    @Override
    public boolean isKeepAlive() {
        return headerBuilder.isKeepAlive();
    }

    @Override
    public String protocolVersion() {
        // For example "HTTP/1.1".
        return fullHttpRequest.protocolVersion().text();
    }

    @Override
    public String contextPath() {
        return contextBuilder.contextPath();
    }

    @Override
    public String method() {
        return fullHttpRequest.method().name();
    }

    @Override
    public String ip() {
        return ip;
    }

    @Override
    public Category.SerializeType serializeType() {
        return serializeType;
    }

    @Override
    public boolean isCsfClient() {
        String clientType = headerBuilder.getHeader(PrivateHeaders.ClientType.KEY);
        // The comparison is exact and case-sensitive, so only the value "csf" counts, and a null
        // header value yields false.
        if (PrivateHeaders.ClientType.CSF_VALUE.equals(clientType)) {
            return true;
        }

        return false;
    }

    @Override
    public String header(String headerKey) {
        return headerBuilder.getHeader(headerKey);
    }

    private void setIp(ChannelHandlerContext ctx) {
        // Behind proxies, X-Forwarded-For may hold several addresses, and HttpUtil picks one of
        // them.
        String ip = headerBuilder.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(ip)) {
            ip = HttpUtil.getMultistageReverseProxyIp(ip);
        } else {
            // Without that header, the peer address of the socket is used, and the cast expects
            // the channel's remote address to be an InetSocketAddress.
            InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
            ip = insocket.getAddress().getHostAddress();
        }
        this.ip = ip;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds a multi-line text for logging: protocol version, uri, method and ip, then each
        // header and each parameter on its own indented line.
        sb.append("\r\nprotocolVersion: ").append(this.protocolVersion()).append("\r\n");
        sb.append("uri: ").append(fullHttpRequest.uri()).append("\r\n");
        sb.append("path: ").append(fullHttpRequest.uri()).append("\r\n");
        sb.append("method: ").append(this.method()).append("\r\n");
        sb.append("ip: ").append(ip).append("\r\n");
        sb.append("headers:\r\n ");

        for (Map.Entry<String, String> entry : headerBuilder.getHeaders().entrySet()) {
            sb.append("    ").append(entry.getKey()).append(": ");
            sb.append(entry.getValue()).append("\r\n");
        }

        sb.append("params: ").append("\r\n");
        for (Map.Entry<String, Object> entry : paramBuilder.getParams().entrySet()) {
            sb.append("    ").append(entry.getKey()).append(": ");
            sb.append(entry.getValue()).append("\r\n");
        }

        return sb.toString();
    }
}
