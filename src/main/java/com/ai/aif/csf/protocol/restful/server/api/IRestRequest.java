/*
 * Accessors describing one decoded REST call: target service and version, business and system
 * parameter maps, transport details such as client address, keep-alive and serialization type,
 * plus a per-request id.
 */
package com.ai.aif.csf.protocol.restful.server.api;

import com.ai.aif.csf.common.category.Category;

import java.util.Map;

public interface IRestRequest {

    String serviceCode();

    String version();

    Map busiParam();

    Map sysParam();

    String protocolVersion();

    String contextPath();

    String method();

    String ip();

    boolean isIE();

    boolean isCsfClient();

    boolean isKeepAlive();

    Category.SerializeType serializeType();

    String header(String name);
    
    long uuid();

}
