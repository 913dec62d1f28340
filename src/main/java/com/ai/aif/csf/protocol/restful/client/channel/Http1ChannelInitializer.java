/*
 * Builds the HTTP/1.1 client pipeline for each new socket channel: idle detection, the HTTP
 * request/response codec, aggregation of each response into one full message, chunked writes, and
 * RestClientHandler, which receives the full responses. Heartbeat times and the body size limit
 * come from the attributes given at construction, with the protocol defaults passed alongside each
 * key.
 */
package com.ai.aif.csf.protocol.restful.client.channel;

import com.ai.aif.csf.protocol.restful.attributes.Attributes;
import com.ai.aif.csf.protocol.restful.client.handler.RestClientHandler;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Http1ChannelInitializer extends ChannelInitializer<SocketChannel> {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(Http1ChannelInitializer.class);

    /**
     * Shared by every channel this initializer sets up and read again at each initChannel.
     */
    private final Attributes attrs;

    public Http1ChannelInitializer(Attributes attrs) {
        this.attrs = attrs;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("init http1 pipline");
        }
        // Order matters: inbound bytes pass the codec and then the aggregator, so
        // RestClientHandler, typed to FullHttpResponse, only sees whole responses, and a body over
        // maxContentLength is rejected by the aggregator. The idle handler uses heartBeatTimeout
        // as reader idle time and heartBeatInternal as writer idle time, in milliseconds, with 0
        // turning off the all-idle check.
        ch.pipeline().addLast(new ChannelHandler[]{
                new IdleStateHandler(
                        attrs.getInt("heartBeatTimeout", ProtocolConstants.DefaultValue.Client.HEART_BEAT_TIMEOUT),
                        attrs.getInt("heartBeatInternal", ProtocolConstants.DefaultValue.Client.HEART_BEAT_INTERNAL),
                        0, TimeUnit.MILLISECONDS),
                new HttpClientCodec(),
                new HttpObjectAggregator(attrs.getInt("maxContentLength", ProtocolConstants.DefaultValue.MAX_CONTENT_LENGTH)),
                new ChunkedWriteHandler(),
                new RestClientHandler(),
        });
    }
}
