/*
 * Turns each full HTTP response on a client channel into a Response and hands it to ResponseFuture
 * for that channel. A 200 OK body is passed on with a serialization type taken from the
 * serialize-type header, then the content-type header, then detection on the body bytes. Any other
 * status becomes a Response keyed by the x-request-id header, carrying the status as resultCode
 * and the body text as exceptionMessage, so the waiting caller receives the failure. Without that
 * header the reply is only logged. SimpleChannelInboundHandler releases the message after
 * channelRead0 returns.
 */
package com.ai.aif.csf.protocol.restful.client.handler;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.configure.utils.Strings;
import com.ai.aif.csf.protocol.restful.client.response.Response;
import com.ai.aif.csf.protocol.restful.client.response.ResponseData;
import com.ai.aif.csf.protocol.restful.client.response.ResponseFuture;
import com.ai.aif.csf.protocol.restful.server.builder.RequestBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    private static final transient Log LOGGER = LogFactory.getLog(RestClientHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse fullHttpResponse) throws Exception {

        ByteBuf buf = fullHttpResponse.content();
        Category.SerializeType sType = getSerialType(fullHttpResponse);
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("#收到restful响应:"+fullHttpResponse);
        }

        HttpResponseStatus status = fullHttpResponse.status();
        // Only exactly 200 takes the normal path; 201 or 204 go the error way too.
        if(!HttpResponseStatus.OK.equals(status)){
            String requestId = fullHttpResponse.headers().get("x-request-id");
            if(Strings.isBlank(requestId)){
                LOGGER.error("http异常状态返回的请求ID为空，无法正确映射异步请求的源头，请求响应内容为" + fullHttpResponse.content().toString(Charset.defaultCharset()));
                return;
            }
            // A non-numeric id throws NumberFormatException out of the handler.
            long reqId = Long.parseLong(requestId);

            Response response = new Response(reqId);
            ResponseData rspData = new ResponseData();
            response.setResponseData(rspData);
            rspData.setId(reqId);
            // status.toString() gives code and reason, for example "404 Not Found"; the body is
            // decoded with the platform default charset.
            Map<String,Object> content = new HashMap<>();
            content.put("resultCode",status.toString());
            content.put("exceptionMessage",fullHttpResponse.content().toString(Charset.defaultCharset()));
            rspData.setContent(content);
            ResponseFuture.received(ctx.channel(),response);
        }else{
            // buf is released by the base class after this method returns, so it stays valid only
            // during received unless it is retained.
            ResponseFuture.received(ctx.channel(), new Response(buf,
                    sType == Category.SerializeType.UNKNOWN ?
                            Category.SerializeType.BINARY_JAVA : sType));
        }
    }

    /**
     * Example: content-type "application/json; charset=UTF-8" contains "application/json" and
     * yields JSON, while "text/plain" falls through to body detection. The match is a
     * case-sensitive substring test, and a serialize-type header always wins.
     */
    private Category.SerializeType getSerialType(FullHttpResponse fullHttpResponse) {
        String serialType = fullHttpResponse.headers().get("serialize-type");
        if (StringUtils.isNotBlank(serialType)) {
            return Category.SerializeType.getSerializeType(serialType);
        }

        serialType = fullHttpResponse.headers().get("content-type");
        if (StringUtils.isNotBlank(serialType)) {
            if (serialType.indexOf("application/json") >= 0) {
                return Category.SerializeType.JSON;
            } else if (serialType.indexOf("application/xml") >= 0) {
                return Category.SerializeType.XML;
            }
        }
        return RequestBuilder.autoSerializeType(fullHttpResponse.content());
    }

}
