/*
 * Starts a netty server in its constructor and returns only once the port is bound. A boss group
 * accepts connections and a worker group runs each connection's pipeline: the handler
 * Http2UpgradeHandlerBuilder builds, then an aggregator that joins each request into a full
 * message, then ServiceHandler. The port, the thread counts and the content limit come from the
 * config, with defaults from the constants. waitToClose blocks until the listening channel closes,
 * and stop closes that channel from any thread, which releases a thread waiting in waitToClose.
 */
package com.ai.aif.csf.protocol.restful.server;

import com.ai.aif.csf.config.server.protocol.CfgRestfulServer;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;
import com.ai.aif.csf.protocol.restful.server.rest.Http2UpgradeHandlerBuilder;
import com.ai.aif.csf.protocol.restful.server.rest.ServiceHandler;
import com.ai.aif.csf.protocol.restful.server.setting.Settings;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Restful服务端：在 Settings.port() 上监听 HTTP/1.1 与 h2c 请求，交给 ServiceHandler 处理
 */
public class RestServer {

    private static transient Log LOGGER = LogFactory.getLog(RestServer.class);

    private final EventLoopGroup bossGroup;

    private final EventLoopGroup workerGroup;

    private final Channel channel;

    /**
     * 按配置启动并监听；端口无法监听时抛出异常
     *
     * @param cfg 服务端配置
     */
    public RestServer(CfgRestfulServer cfg) {
        // One limit is passed to both the upgrade handler and the aggregator.
        final int maxContentLength = cfg.getInt(ProtocolConstants.Keys.MAX_CONTENT_LENGTH,
            ProtocolConstants.DefaultValue.MAX_CONTENT_LENGTH);
        Settings settings = Settings.build();
        // The port goes into Settings and is read back, so the server listens on whatever Settings
        // reports for the configured or default port.
        settings.put(Settings.Keys.PORT, cfg.getInt(Settings.Keys.PORT, Settings.DefaultValue.Server.PORT));
        int port = settings.port();

        bossGroup = new NioEventLoopGroup(cfg.getInt(ProtocolConstants.Keys.Server.ACCEPT_THREAD_NUM,
            ProtocolConstants.DefaultValue.Server.ACCEPT_THREAD_NUM));
        workerGroup = new NioEventLoopGroup(cfg.getInt(ProtocolConstants.Keys.IO_THREAD_NUM,
            ProtocolConstants.DefaultValue.IO_THREAD_NUM));
        ServerBootstrap boot = new ServerBootstrap()
            .group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {

                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // Built anew for each accepted connection, since an HttpObjectAggregator keeps
                    // per-connection state and cannot be shared.
                    ch.pipeline().addLast(new Http2UpgradeHandlerBuilder(maxContentLength).build(),
                        new HttpObjectAggregator(maxContentLength),
                        new ServiceHandler());
                }
            });

        // Waits for the bind without reacting to interrupts, so the constructor either returns
        // with the server listening or throws.
        ChannelFuture future = boot.bind(port).awaitUninterruptibly();
        // Assigned even when the bind failed, because stop() closes this channel.
        channel = future.channel();
        if (!future.isSuccess()) {
            // Releasing both groups before throwing keeps a failed start from leaving event loop
            // threads behind. The cause, such as a BindException for a busy port, travels with the
            // exception.
            stop();
            throw new IllegalStateException("Restful服务器无法监听端口 " + port, future.cause());
        }
        LOGGER.info("Restful服务器已监听端口 " + port);
    }

    /**
     * 阻塞直到服务端通道关闭
     */
    public void waitToClose() {
        channel.closeFuture().syncUninterruptibly();
    }

    /**
     * 关闭服务端通道及其线程池
     */
    public void stop() {
        channel.close().syncUninterruptibly();
        // Graceful shutdown is started but not awaited, so the event loop threads may still be
        // finishing when stop returns.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
