/*
 * Creates one NIO event loop group when the class is first loaded and hands that same instance to
 * every caller. Its size is the restful client config's ioThreadNum, and its threads are daemons,
 * so they never keep the JVM running.
 */
package com.ai.aif.csf.protocol.restful.client;

import com.ai.aif.csf.config.client.protocol.CfgRestfulClient;
import com.ai.aif.csf.configure.factory.XConfig;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * 所有Restful客户端共用的NIO线程池
 */
public class ClientNioThreadPool {

    private static final EventLoopGroup SHARED = new NioEventLoopGroup(
        XConfig.get(CfgRestfulClient.class).ioThreadNum(), new DefaultThreadFactory("csf-restful-client", true));

    public static EventLoopGroup sharedClientNioThreadPool() {
        return SHARED;
    }

    private ClientNioThreadPool() {
    }
}
