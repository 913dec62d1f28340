/*
 * Turns a request into the relative path and query for a CSF RESTful call, and formats the target
 * address as host:port. The builder keeps the ip, port and request passed to newBuilder, and build
 * and buildHost read them independently, so they can be called in any order.
 */
package com.ai.aif.csf.protocol.restful.client.utils;

import com.ai.aif.csf.protocol.restful.client.request.Request;
import com.ai.aif.csf.protocol.restful.client.request.RequestData;

import java.net.URI;
import java.net.URISyntaxException;

public class URIBuilder {

    private String ip;

    private int port;

    private Request request;

    private static final String HOST_FORMAT = "%s:%s";

    public static URIBuilder newBuilder(String ip, int port, Request request) {

        return new URIBuilder(ip, port, request);
    }

    private URIBuilder(String ip, int port, Request request) {
        this.ip = ip;
        this.port = port;
        this.request = request;
    }

    /**
     * For service code "Order" and request id 42, the result is "/csf/Order?uuid=42". Parsing
     * through URI throws URISyntaxException on characters illegal in a URI, and toASCIIString
     * percent-encodes any non-ASCII characters.
     */
    public String build() throws URISyntaxException {
        StringBuilder buf = new StringBuilder("/");
        RequestData data = request.getRequestData();
        buf.append("csf/").append(data.getServiceCode());
        buf.append("?uuid=").append(request.id());
        URI uri = new URI(buf.toString());
        return uri.toASCIIString();
    }

    public String buildHost() {

        return String.format(
            HOST_FORMAT,
            ip,
            port
        );
    }


}
