/*
 * Picks the Netty pipeline setup for each restful client connection from the configured http2
 * flag: "upgrade" selects the HTTP/2 upgrade initializer, "prior" the HTTP/2 prior-knowledge one,
 * and any other value, null included, the HTTP/1 initializer. The attributes pass unchanged to
 * whichever initializer is chosen.
 */
package com.ai.aif.csf.protocol.restful.client.channel;

import com.ai.aif.csf.config.client.protocol.CfgRestfulClient;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.protocol.restful.attributes.Attributes;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelInitializers {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(ChannelInitializers.class);

    public static ChannelInitializer<SocketChannel> create(Attributes attrs) {

        CfgRestfulClient cfg = XConfig.get(CfgRestfulClient.class);
        if ("upgrade".equals(cfg.http2Flag())) {
            LOGGER.info("restful use http2 upgrade client");
            return new Http2ChannelInitializer(attrs);
        } else if ("prior".equals(cfg.http2Flag())) {
            LOGGER.info("restful use http2 prior client");
            return new Http2PriorKnowledgeChannelInitializer(attrs);
        } else {
            LOGGER.info("restful default use http1 client");
            return new Http1ChannelInitializer(attrs);
        }
    }

    /**
     * Only the static factory is meant to be used, so instances are blocked.
     */
    private ChannelInitializers() {
    }
}
