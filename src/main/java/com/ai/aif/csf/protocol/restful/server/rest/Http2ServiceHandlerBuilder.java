/*
 * Sets up Netty's HTTP/2 handler builder for server use. It uses a server-mode connection and logs
 * frames at TRACE. Its adapter aggregates each inbound stream into a full HTTP request of at most
 * maxContentLength bytes.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import io.netty.handler.codec.http2.AbstractHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.Http2ConnectionDecoder;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.logging.LogLevel;

public final class Http2ServiceHandlerBuilder
        extends AbstractHttp2ConnectionHandlerBuilder<Http2ServiceHandler, Http2ServiceHandlerBuilder> {
    private final static Http2FrameLogger logger = new Http2FrameLogger(LogLevel.TRACE, Http2ServiceHandlerBuilder.class);

    private final int maxContentLength;

    public Http2ServiceHandlerBuilder(int maxContentLength) {
        connection(new DefaultHttp2Connection(true));
        frameLogger(logger);
        this.maxContentLength = maxContentLength;
    }

    @Override
    public Http2ServiceHandler build() {
        // Re-declared public so callers outside the builder hierarchy can build a handler.
        return super.build();
    }

    @Override
    protected Http2ServiceHandler build(Http2ConnectionDecoder decoder, Http2ConnectionEncoder encoder,
            Http2Settings initialSettings) {
        // Installed inside the build callback, where connection() is already set. Inbound SETTINGS
        // frames are not forwarded down the pipeline as messages.
        frameListener(new InboundHttp2ToHttpAdapterBuilder(connection()).maxContentLength(maxContentLength)
                .propagateSettings(false).build());
        return new Http2ServiceHandler(decoder, encoder, initialSettings);
    }
}
