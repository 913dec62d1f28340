/*
 * Turns a received Netty HTTP request into an IRestRequest. The serialization format comes from
 * the serialize-type header or, when that header is blank, from the leading bytes of the body.
 * That format, together with the client-type header, then selects the JSON, XML or binary request
 * class.
 */
package com.ai.aif.csf.protocol.restful.server.builder;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.protocol.restful.server.api.IRestRequest;
import com.ai.aif.csf.protocol.restful.server.rest.BinaryRequest;
import com.ai.aif.csf.protocol.restful.server.rest.JsonRequest;
import com.ai.aif.csf.protocol.restful.server.rest.XmlRequest;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import org.apache.commons.lang.StringUtils;

public class RequestBuilder {

    public static IRestRequest build(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) throws Exception {
        String clientType = fullHttpRequest.headers().get("client-type");
        Category.SerializeType type = getSerialType(fullHttpRequest);
        // JSON and XML bodies go to the text parsers only for non-csf callers. A client-type of
        // "csf" takes the binary path whatever its type, as does any other type, including the
        // null returned for an empty body.
        if (type == Category.SerializeType.JSON && !"csf".equals(clientType)) {
            return new JsonRequest(ctx, fullHttpRequest, type);
        } else if (type == Category.SerializeType.XML && !"csf".equals(clientType)) {
            return new XmlRequest(ctx, fullHttpRequest, type);
        } else {
            return new BinaryRequest(ctx, fullHttpRequest, type);
        }
    }

    /**
     * 得到序列化类型
     */
    public static Category.SerializeType getSerialType(FullHttpRequest fullRequest) {
        String serialType = fullRequest.headers().get("serialize-type");
        if (StringUtils.isBlank(serialType)) {
            return autoSerializeType(fullRequest.content()); // 需要自动判断请求的
        }
        return Category.SerializeType.getSerializeType(serialType);
    }

    /**
     * 自动识别字节串的序列化方式
     */
    public static Category.SerializeType autoSerializeType(ByteBuf byteBuf) {
        // UTF-8 without BOM
        // <?xml
        // {
        // UTF-8 with BOM

        int length = byteBuf.readableBytes();
        // An empty body yields null, which build() routes to BinaryRequest.
        if (length == 0) {
            return null;
        }

        // Absolute getByte calls leave the reader index untouched, so the body can still be
        // decoded in full afterwards.
        byte first = byteBuf.getByte(0);
        if (first == '{') {
            return Category.SerializeType.JSON;
        } else if (first == '<') {
            return Category.SerializeType.XML;
        }

        int xmlPos = 0;
        // Skips a UTF-8 byte order mark (EF BB BF) only when at least one byte follows it. A body
        // that is exactly the three mark bytes scans from index 0, stops at 0xEF and falls through
        // to JSON.
        if (length > 3 && first == (byte) 0xEF && byteBuf.getByte(1) == (byte) 0xBB && byteBuf.getByte(2) == (byte) 0xBF) {
            xmlPos = 3;
        }

        // Leading whitespace is skipped and the first other byte decides the format. For example,
        // "\r\n  <req/>" gives XML, while "  [1]" stops at '[' and falls through to JSON.
        for (int i = xmlPos; i < length; i++) {
            byte b = byteBuf.getByte(i);
            if (b == '{') {
                return Category.SerializeType.JSON;
            } else if (b == '<') {
                return Category.SerializeType.XML;
            } else if (Character.isWhitespace(b)) {
                continue;
            } else {
                break;
            }
        }

        // Whitespace-only bodies and bodies starting with any other byte default to JSON.
        return Category.SerializeType.JSON;
    }
}
