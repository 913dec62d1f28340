/*
 * Test support shared by the client and server tests. Loading the class registers two services on
 * the executor adapter, so any test that touches it can call them. boot starts the restful module
 * on a chosen port through system properties and fetches the resulting RestServer from the module
 * manager. call is a throwaway netty client that sends one full request in one of three protocol
 * modes and waits for a single full response.
 */
package com.ai.aif.csf.protocol.restful;

import com.ai.aif.csf.common.request.executor.adapter.ExecutorAdapter;
import com.ai.aif.csf.configure.boot.EntryApplication;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.protocol.restful.client.handler.RestClientUpgradeHandlerBuilder;
import com.ai.aif.csf.protocol.restful.server.CsfRestfulStarter;
import com.ai.aif.csf.protocol.restful.server.RestServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Test helpers: the host's part (test services on the stand-in executor, the boot as CsfRestfulStarter runs it)
 * and a plain netty HTTP client for HTTP/1.1, h2c upgrade and h2c prior knowledge.
 */
public final class TestServers {

    /** Answers the call as the service saw it: version, system params and business params. */
    public static final String ECHO = "test_EchoService_echo";

    /** Sleeps 2 s, longer than the client timeouts the tests use. */
    public static final String SLOW = "test_SlowService_sleep";

    static {
        // The echo answer nests copies of both parameter maps under "sys" and "busi", which is
        // where the tests look for "caller" and "item".
        ExecutorAdapter.getInstance().register(ECHO, context -> {
            Map<String, Object> result = new HashMap<>();
            result.put("version", context.getVersion());
            result.put("sys", new HashMap<>(context.getSystemParams()));
            result.put("busi", new HashMap<>(context.getBusinessParams()));
            return result;
        });
        ExecutorAdapter.getInstance().register(SLOW, context -> {
            // Two seconds is well past the 300 ms client timeout the timeout test sets.
            Thread.sleep(2000);
            return new HashMap<>();
        });
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free loopback port. The socket closes on return, so a
        // server can bind that port next.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Boots the auto-configs as CsfRestfulStarter.start() does, the server on the given port. */
    public static RestServer boot(int port) throws Exception {
        // System properties stay set for the rest of the JVM, so later boots see these values
        // unless they set their own.
        System.setProperty("Csf.Server.Protocol", "restful");
        System.setProperty("server.port", String.valueOf(port));
        EntryApplication.run(CsfRestfulStarter.class);
        return (RestServer) ModuleManager.get(RestServer.class);
    }

    /**
     * Sends the request to 127.0.0.1 in the mode ("http1", "upgrade" or "prior") and returns a copy of the answer,
     * or null when none comes within the timeout.
     */
    public static FullHttpResponse call(int port, final String mode, FullHttpRequest request, long timeoutMillis)
        throws Exception {
        // The last handler completes this with the first response. It stays incomplete when no
        // response arrives, which turns into the null return.
        final CompletableFuture<FullHttpResponse> answer = new CompletableFuture<>();
        // Each call gets a one-thread group. Shutting it down in finally also closes the
        // connection.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Bootstrap boot = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        // Prior knowledge speaks HTTP/2 from the first byte. The adapter rebuilds
                        // each response stream into a FullHttpResponse by itself, so no aggregator
                        // is added; 1 << 20 is 1,048,576 bytes.
                        if ("prior".equals(mode)) {
                            Http2Connection connection = new DefaultHttp2Connection(false);
                            pipeline.addLast(new HttpToHttp2ConnectionHandlerBuilder().connection(connection)
                                .frameListener(new InboundHttp2ToHttpAdapterBuilder(connection)
                                    .maxContentLength(1 << 20).build())
                                .build());
                        } else if ("upgrade".equals(mode)) {
                            // The codec and the upgrade handler come from one builder because the
                            // handler removes that exact codec when the upgrade succeeds. The
                            // aggregator after them joins any HTTP/1.1 response parts into a
                            // FullHttpResponse.
                            RestClientUpgradeHandlerBuilder upgrade = new RestClientUpgradeHandlerBuilder(1 << 20);
                            pipeline.addLast(upgrade.sourceCodec(), upgrade.upgradeHandler(),
                                new HttpObjectAggregator(1 << 20));
                        } else {
                            pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(1 << 20));
                        }
                        pipeline.addLast(new SimpleChannelInboundHandler<FullHttpResponse>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
                                // The copy is needed because SimpleChannelInboundHandler releases
                                // the response once channelRead0 returns. Later responses cannot
                                // complete the future a second time.
                                answer.complete(response.copy());
                            }
                        });
                    }
                });
            // sync rethrows a connect failure, which reaches the caller rather than becoming null.
            Channel channel = boot.connect("127.0.0.1", port).sync().channel();
            // These headers overwrite any the caller set. Content-Length always matches the body;
            // for example, it is 16 for the bytes of {"item":"apple"}.
            request.headers().set(HttpHeaderNames.HOST, "127.0.0.1:" + port);
            request.headers().set(HttpHeaderNames.CONTENT_LENGTH, request.content().readableBytes());
            // The scheme extension header supplies the :scheme value when the HTTP/2 modes convert
            // this request into HTTP/2 headers.
            request.headers().set(HttpConversionUtil.ExtensionHeaderNames.SCHEME.text(), "http");
            channel.writeAndFlush(request);
            // Only a timeout maps to null; an interrupt or any other failure propagates.
            return answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } finally {
            group.shutdownGracefully();
        }
    }

    private TestServers() {
    }
}
