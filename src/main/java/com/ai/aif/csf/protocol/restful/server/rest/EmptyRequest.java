/*
 * Request with no parameters: transport details come from the base class, but both the business
 * and system maps are null, so code consuming it must accept null maps.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.protocol.restful.server.abs.BaseRestRequest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Map;

public class EmptyRequest extends BaseRestRequest{

    public EmptyRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest, Category.SerializeType serializeType) {
        super(ctx, fullHttpRequest, serializeType);
    }

    @Override
    public Map busiParam() {
        return null;
    }

    @Override
    public Map sysParam() {
        return null;
    }
}
