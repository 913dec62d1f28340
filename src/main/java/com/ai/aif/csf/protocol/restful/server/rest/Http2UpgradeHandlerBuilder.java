/*
 * Builds the cleartext HTTP/2 entry handler. A connection opening with the HTTP/2 preface goes
 * straight to an HTTP/2 handler, and an HTTP/1.1 request asking to upgrade to h2c switches through
 * the codec factory. All other traffic stays on the HTTP/1 codec.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.config.server.protocol.CfgRestfulServer;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http2.CleartextHttp2ServerUpgradeHandler;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2ServerUpgradeCodec;
import io.netty.util.AsciiString;

public class Http2UpgradeHandlerBuilder {
    private int maxContentLength;

    public Http2UpgradeHandlerBuilder(int maxContentLength) {
        this.maxContentLength =maxContentLength;
    }


    /**
     * The factory is static and shared. On each upgrade it reads maxContentLength from the restful
     * server configuration, using the library default when the key is unset, rather than from the
     * instance field.
     */
    private static final HttpServerUpgradeHandler.UpgradeCodecFactory upgradeCodecFactory = new HttpServerUpgradeHandler.UpgradeCodecFactory() {
        @Override
        public HttpServerUpgradeHandler.UpgradeCodec newUpgradeCodec(CharSequence protocol) {
            if (AsciiString.contentEquals(Http2CodecUtil.HTTP_UPGRADE_PROTOCOL_NAME, protocol)) {
                CfgRestfulServer cfg = XConfig.get(CfgRestfulServer.class);
                return new Http2ServerUpgradeCodec(new Http2ServiceHandlerBuilder(cfg.getInt("maxContentLength", ProtocolConstants.DefaultValue.MAX_CONTENT_LENGTH)).build());
            } else {
                // Returning null declines any protocol other than h2c, so the request continues as
                // plain HTTP/1.1.
                return null;
            }
        }
    };

    public ChannelHandler build() {
        HttpServerCodec sourceCodec = new HttpServerCodec();
        // The same source codec is passed to both the prior-knowledge and the upgrade paths so it
        // can be removed when either one switches. Here maxContentLength caps aggregation of the
        // upgrade request.
        return new CleartextHttp2ServerUpgradeHandler(sourceCodec, new HttpServerUpgradeHandler(sourceCodec, upgradeCodecFactory, maxContentLength), new Http2ServiceHandlerBuilder(maxContentLength).build());
    }
}
