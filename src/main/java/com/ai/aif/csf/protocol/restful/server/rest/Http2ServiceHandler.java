/*
 * HTTP/2 connection handler that lets the rest of the pipeline keep writing HTTP/1-style
 * FullHttpMessage responses. Each outbound message becomes an HTTP/2 HEADERS frame plus, when it
 * has a body, one DATA frame that ends the stream. After an h2c upgrade, it replays the original
 * HTTP/1.1 request as a normal read tagged with the upgrade stream id. Channel exceptions are
 * handled by the base class first and then logged.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelPromise;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2ConnectionDecoder;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;
import io.netty.handler.codec.http2.Http2ConnectionHandler;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.PromiseCombiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Http2ServiceHandler extends Http2ConnectionHandler {

    private final static transient Logger LOGGER = LoggerFactory.getLogger(Http2ServiceHandler.class);

    public Http2ServiceHandler(Http2ConnectionDecoder decoder, Http2ConnectionEncoder encoder, Http2Settings
            initialSettings) {
        super(decoder, encoder, initialSettings);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Ownership of msg: with no body it is released in finally once the headers are written.
        // With a body, its content is handed to writeData, so the flag is cleared to avoid a
        // second release.
        boolean release = true;
        try {
            Http2ConnectionEncoder encoder = encoder();
            // A message that is not a FullHttpMessage throws here; the error goes to onError and
            // the message is still released.
            FullHttpMessage httpMsg = (FullHttpMessage) msg;
            // The stream id is read from the stream-id extension header; if that header is absent,
            // a newly allocated local stream id is used.
            int currentStreamId = getStreamId(httpMsg.headers());
            Http2Headers http2Headers = HttpConversionUtil.toHttp2Headers(httpMsg, true);
            int len = 0;
            if (httpMsg.content() != null) {
                len = httpMsg.content().readableBytes();
            }
            // A body of 0 readable bytes ends the stream on the headers frame, which completes the
            // caller's promise directly. A 512-byte body writes headers on a fresh promise and
            // ends the stream with the DATA frame.
            boolean endStream = (len <= 0);
            ChannelPromise headersPromise = endStream ? promise : ctx.newPromise();
            writeHeaders(ctx, encoder, currentStreamId, httpMsg.headers(), http2Headers, endStream, headersPromise);
            if (!endStream) {
                release = false;
                // The caller's promise completes only after both the headers and data writes
                // finish, and fails if either one fails.
                PromiseCombiner promiseCombiner = new PromiseCombiner(ctx.executor());
                promiseCombiner.add(headersPromise);
                promiseCombiner.add(encoder.writeData(ctx, currentStreamId, httpMsg.content(), 0, true, new
                        DefaultChannelPromise(ctx.channel())));
                promiseCombiner.finish(promise);
            }
        } catch (Throwable t) {
            // Failures are reported to the base class's error handling as outbound errors.
            onError(ctx, true, t);
        } finally {
            if (release) {
                ReferenceCountUtil.release(msg);
            }
        }
    }


    private static void writeHeaders(ChannelHandlerContext ctx, Http2ConnectionEncoder encoder, int streamId,
            HttpHeaders headers, Http2Headers http2Headers, boolean endStream, ChannelPromise promiseAggregator) {
        // Priority comes from extension headers: dependency 0 and Netty's default weight when
        // absent, never exclusive, no padding.
        final int dependencyId = headers.getInt(HttpConversionUtil.ExtensionHeaderNames.STREAM_DEPENDENCY_ID.text(),
                0);
        final short weight = headers.getShort(HttpConversionUtil.ExtensionHeaderNames.STREAM_WEIGHT.text(),
                Http2CodecUtil.DEFAULT_PRIORITY_WEIGHT);
        encoder.writeHeaders(ctx, streamId, http2Headers, dependencyId, weight, false, 0, endStream,
                promiseAggregator);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        LOGGER.error("fire http2 channel exception ,detail:{}", cause);
    }

    private int getStreamId(HttpHeaders httpHeaders) throws Exception {
        return httpHeaders.getInt(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text(),
                connection().local().incrementAndGetNextStreamId());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof HttpServerUpgradeHandler.UpgradeEvent) {
            HttpServerUpgradeHandler.UpgradeEvent upgradeEvent =
                (HttpServerUpgradeHandler.UpgradeEvent)evt;
            // Retained because the upgrade handler releases the upgrade request after this event.
            // Tagging it with the upgrade stream id sends the response back on that stream.
            FullHttpRequest fullRequest = upgradeEvent.upgradeRequest().retain();
            fullRequest.headers().add(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text(), Http2CodecUtil.HTTP_UPGRADE_STREAM_ID);
            ctx.fireChannelRead(fullRequest);
        }
        // The event is passed on so the base class and later handlers still see it.
        super.userEventTriggered(ctx, evt);
    }


}
