/*
 * Request for JSON bodies from non-csf callers. The body is parsed as UTF-8 JSON into the business
 * map, and the system map is the header map plus uuid, client IP and app name.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.protocol.restful.server.abs.BaseRestRequest;
import com.alibaba.fastjson.JSON;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.CharsetUtil;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JsonRequest extends BaseRestRequest {

    private static final transient Logger log = Logger.getLogger(JsonRequest.class);

    private Map busiParam;
    private Map sysParam;


    @Override
    public Map busiParam() {
        return busiParam;
    }

    @Override
    public Map sysParam() {
        return sysParam;
    }


    public JsonRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest, Category.SerializeType serializeType) {
        super(ctx, fullHttpRequest, serializeType);
        String json = byteContent().toString(CharsetUtil.UTF_8);
        this.busiParam = JSON.parseObject(json, Map.class);
        this.sysParam = headerBuilder.getHeaders();
        //设置UUID
        String uuid = paramBuilder.getParam("uuid");
        if (StringUtils.isBlank(uuid)) {
            uuid = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
        }
        sysParam.put("uuid", uuid);
        // These puts run after the headers are loaded, so they replace any headers named uuid,
        // csf.app.ip or csf.app.name.
        sysParam.put("csf.app.ip", ip);
        // proxy app name,maybe null
        String appName = headerBuilder.getHeader("csf.app.name");
        if (StringUtils.isBlank(appName)) {
            // When the header is blank, the "app" parameter is used; null is stored if neither is
            // present.
            appName = paramBuilder.getParam("app");
        }
        sysParam.put("csf.app.name", appName);
    }
}
