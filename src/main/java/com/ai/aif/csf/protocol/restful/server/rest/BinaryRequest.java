/*
 * Request for csf clients and for any body that is not routed to the JSON or XML parsers. The
 * whole body is deserialized into a RequestData with the serializer for the request's serialize
 * type. Its business map is exposed as is. Its system map is enriched in place with the HTTP
 * headers, the client IP and the calling app name on every call to sysParam().
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.serializer.ISerializer;
import com.ai.aif.csf.common.serializer.SerializerFactory;
import com.ai.aif.csf.protocol.restful.client.request.RequestData;
import com.ai.aif.csf.protocol.restful.server.abs.BaseRestRequest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BinaryRequest extends BaseRestRequest {

    private static final transient Logger log = Logger.getLogger(BinaryRequest.class);

    private RequestData data;

    @Override
    public Map busiParam() {
        if (data != null) {
            return data.getBusiParams();
        }
        return null;
    }

    @Override
    public Map sysParam() {
        if (data != null) {
            Map sysParam = data.getSysParams();
            // Headers are copied into the decoded system map, replacing any same-named value the
            // client serialized. Because csf.app.ip and csf.app.name are written afterwards, they
            // override headers of those names.
            Map<String, String> httpHeaders = headerBuilder.getHeaders();
            if (httpHeaders != null) {
                for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                    sysParam.put(entry.getKey(), entry.getValue());
                }
            }
            sysParam.put("csf.app.ip", ip);
            // proxy app name,maybe null
            String appName = headerBuilder.getHeader("csf.app.name");
            if (StringUtils.isBlank(appName)) {
                // The csf.app.name header takes priority, then the "app" query or form parameter.
                // If neither is present, null is stored.
                appName = paramBuilder.getParam("app");
            }
            sysParam.put("csf.app.name", appName);
            return sysParam;
        }
        return null;
    }

    public BinaryRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest, Category.SerializeType serializeType) throws Exception {
        super(ctx, fullHttpRequest, serializeType);
        // Decoding runs in the constructor, so a malformed body makes construction throw, and the
        // exception propagates out of RequestBuilder.build.
        decodeBody(byteContent(), serializeType);
    }

    private void decodeBody(ByteBuf in, Category.SerializeType enumType) throws IOException {
        ISerializer serializer = SerializerFactory.getSerializer(enumType);
        data = (RequestData) serializer.deserialize(new ByteBufInputStream(in), RequestData.class, true);
    }

}
