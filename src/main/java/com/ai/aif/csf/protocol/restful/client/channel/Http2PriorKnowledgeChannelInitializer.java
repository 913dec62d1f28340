/*
 * Builds the client pipeline for HTTP/2 with prior knowledge, speaking HTTP/2 frames from the
 * first byte with no upgrade exchange. Outgoing HTTP/1-style messages become HTTP/2 frames in the
 * connection handler. Incoming frames are decompressed and rebuilt into full HTTP responses, which
 * RestClientHandler receives. Each channel gets its own Http2Connection, used by the handler, the
 * decompressing listener and the adapter alike.
 */
package com.ai.aif.csf.protocol.restful.client.channel;

import com.ai.aif.csf.protocol.restful.attributes.Attributes;
import com.ai.aif.csf.protocol.restful.client.handler.RestClientHandler;
import com.ai.aif.csf.protocol.restful.client.handler.RestClientUpgradeHandlerBuilder;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.DelegatingDecompressorFrameListener;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Http2PriorKnowledgeChannelInitializer extends ChannelInitializer<SocketChannel> {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(Http2PriorKnowledgeChannelInitializer.class);

    /**
     * One frame logger for all channels; frames are logged at TRACE under the
     * RestClientUpgradeHandlerBuilder logger name.
     */
    private static final Http2FrameLogger logger =
            new Http2FrameLogger(LogLevel.TRACE, RestClientUpgradeHandlerBuilder.class);

    private final Attributes attrs;

    public Http2PriorKnowledgeChannelInitializer(Attributes attrs) {
        this.attrs = attrs;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("init http2 prior pipline");
        }

        // false marks the client side. The same object has to go to the handler, the listener and
        // the adapter so that all three track the same streams.
        Http2Connection connection = new DefaultHttp2Connection(false);

        // No HttpObjectAggregator is needed here because the adapter builds full messages itself,
        // with maxContentLength as its limit. SETTINGS passed on by propagateSettings(true) are
        // not FullHttpResponse objects, so RestClientHandler forwards them down the pipeline.
        ch.pipeline().addLast(new ChannelHandler[]{
                new IdleStateHandler(
                        attrs.getInt("heartBeatTimeout", ProtocolConstants.DefaultValue.Client.HEART_BEAT_TIMEOUT),
                        attrs.getInt("heartBeatInternal", ProtocolConstants.DefaultValue.Client.HEART_BEAT_INTERNAL),
                        0, TimeUnit.MILLISECONDS),
                new HttpToHttp2ConnectionHandlerBuilder()
                        .frameListener(new DelegatingDecompressorFrameListener(connection,
                                new InboundHttp2ToHttpAdapterBuilder(connection)
                                        .maxContentLength(attrs.getInt("maxContentLength"))
                                        .propagateSettings(true)
                                        .build()))
                        .frameLogger(logger)
                        .connection(connection)
                        .build(),
                new RestClientHandler()
        });
    }
}
