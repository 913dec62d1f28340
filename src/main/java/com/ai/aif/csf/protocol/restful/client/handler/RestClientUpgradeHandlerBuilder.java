/*
 * Builds the client side of an h2c upgrade: an HTTP/1.1 codec, and an upgrade handler tied to that
 * exact codec instance. When the upgrade succeeds, the handler swaps in an HTTP/2 connection
 * handler whose frames are decompressed and rebuilt into full HTTP messages. Both pieces must go
 * into one channel's pipeline with the codec first, so one builder serves one channel.
 */
package com.ai.aif.csf.protocol.restful.client.handler;

import com.ai.aif.csf.config.client.protocol.CfgRestfulClient;
import com.ai.aif.csf.configure.factory.XConfig;

import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpClientUpgradeHandler;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.DelegatingDecompressorFrameListener;
import io.netty.handler.codec.http2.Http2ClientUpgradeCodec;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.logging.LogLevel;

/**
 * h2c升级客户端：HTTP/1.1 编解码器与升级处理器共用同一个 sourceCodec，
 * 升级成功后HTTP/2帧还原为完整HTTP消息
 */
public class RestClientUpgradeHandlerBuilder {

    /**
     * Logs every HTTP/2 frame at TRACE level and is shared by all connections the builder sets up.
     */
    private static final Http2FrameLogger logger =
            new Http2FrameLogger(LogLevel.TRACE, RestClientUpgradeHandlerBuilder.class);

    private final HttpClientCodec sourceCodec = new HttpClientCodec();

    private final int maxContentLength;

    /**
     * @param maxContentLength 升级处理器聚合升级响应的上限
     */
    public RestClientUpgradeHandlerBuilder(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

    public HttpClientCodec sourceCodec() {
        return sourceCodec;
    }

    public HttpClientUpgradeHandler upgradeHandler() {
        // false makes this the client end of the connection, so the streams it opens get odd ids.
        Http2Connection connection = new DefaultHttp2Connection(false);
        Http2ClientUpgradeCodec upgradeCodec = new Http2ClientUpgradeCodec(new HttpToHttp2ConnectionHandlerBuilder()
                .frameListener(new DelegatingDecompressorFrameListener(connection,
                        new InboundHttp2ToHttpAdapterBuilder(connection)
                                .maxContentLength(XConfig.get(CfgRestfulClient.class).maxContentLength())
                                .propagateSettings(true)
                                .build()))
                .frameLogger(logger)
                .connection(connection)
                .build());
        // Two limits apply here. The constructor's value caps the upgrade response this handler
        // aggregates, while the config's maxContentLength caps each message rebuilt from HTTP/2
        // frames after the upgrade.
        return new HttpClientUpgradeHandler(sourceCodec, upgradeCodec, maxContentLength);
    }
}
