/*
 * Handles raw HTTP content on a client channel. For each HttpContent message it guesses the
 * serialization from the body bytes, hands a Response to ResponseFuture for the channel, then
 * releases the buffer. Other message types are not passed on. Detection looks for a leading brace
 * or angle bracket, skipping a UTF-8 BOM and whitespace, and otherwise falls back to the
 * configured Kryo serialize type.
 */
package com.ai.aif.csf.protocol.restful.client.handler;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.config.common.serialize.CfgSerializeKryo;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.protocol.restful.client.response.Response;
import com.ai.aif.csf.protocol.restful.client.response.ResponseFuture;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpContent;

public class HttpClientInboundHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        HttpContent content = null;
        
        if (msg instanceof HttpContent) {
            content = (HttpContent)msg;
            ByteBuf buf = content.content();

            // UNKNOWN is mapped to BINARY_JAVA below.
            Category.SerializeType type =autoSerializeType(buf);
            ResponseFuture.received(ctx.channel(), new Response(buf,
                    type == Category.SerializeType.UNKNOWN ?
                            Category.SerializeType.BINARY_JAVA : type));
            // The buffer is released as soon as received returns, so it is only valid inside that
            // call.
            buf.release();
        }
    }
    
    /**自动识别序列化类型：根据首个非空白字符判断JSON或XML，否则使用配置的默认类型*/
    public Category.SerializeType autoSerializeType(ByteBuf byteBuf) throws CsfException{
        int length = byteBuf.readableBytes();
        if (length == 0) {
            return null;
        }
        byte first = byteBuf.getByte(0);
        if(first == '{') {
            return Category.SerializeType.JSON;
        } else if(first == '<') {
            return Category.SerializeType.XML;
        }

        // Example: bytes -17 -69 -65 123. The first byte is neither brace nor bracket, the BOM
        // check matches, and the scan starts at index 3, finds '{' and returns JSON. A body of
        // exactly three BOM bytes is not skipped, because length must exceed 3.
        int index = 0;
        //跳过UTF8 byte-order marker (BOM)
        if(length > 3 && first == -17 && byteBuf.getByte(1) == -69 && byteBuf.getByte(2) == -65) {
            index = 3;
        }

        for(int i = index; i < length; ++i) {
            byte b = byteBuf.getByte(i);
            if(b == '{') {
                return Category.SerializeType.JSON;
            } else if(b == '<') {
                return Category.SerializeType.XML;
            } else if(!Character.isWhitespace(b)) {
                break;
            }
        }
        //无法确定，使用默认的
        return Category.SerializeType.getSerializeType(XConfig.get(CfgSerializeKryo.class).serializeType());
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        // Printed to standard error, then forwarded so later handlers still see the exception.
        cause.printStackTrace();
        ctx.fireExceptionCaught(cause);
    }
}
