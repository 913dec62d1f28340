package com.ai.aif.csf.protocol.restful.client.channel;

import com.ai.aif.csf.protocol.restful.attributes.Attributes;
import com.ai.aif.csf.protocol.restful.client.handler.RestClientHandler;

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

    private final Attributes attrs;

    public Http1ChannelInitializer(Attributes attrs) {
        this.attrs = attrs;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("init http1 pipline");
        }
        ch.pipeline().addLast(new ChannelHandler[]{
                new IdleStateHandler(
                        attrs.getInt("heartBeatTimeout", 60 * 1000),
                        attrs.getInt("heartBeatInternal", 30 * 1000),
                        0, TimeUnit.MILLISECONDS),
                new HttpClientCodec(),
                new HttpObjectAggregator(attrs.getInt("maxContentLength", 20 * 1024 * 1024)),
                new ChunkedWriteHandler(),
                new RestClientHandler(),
        });
    }
}
