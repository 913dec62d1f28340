/*
 * Implements IClient over one Netty HTTP/1.1 channel. The constructor checks the attributes, and
 * connect opens the channel on the shared client NIO thread pool. asyncSend serializes a Request
 * into a POST and returns a ResponseFuture, and send blocks on that future. The channel field is
 * set only by a successful connect, so connect must run before sending. The same Attributes object
 * goes to the channel initializer after connect adds the side flag.
 */
package com.ai.aif.csf.protocol.restful.client;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.serializer.ISerializer;
import com.ai.aif.csf.common.serializer.SerializerFactory;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.module.trace.AbsTraceWrapper;
import com.ai.aif.csf.module.trace.IXTraceModule;
import com.ai.aif.csf.protocol.restful.attributes.Attributes;
import com.ai.aif.csf.protocol.restful.client.channel.ChannelInitializers;
import com.ai.aif.csf.protocol.restful.client.request.Request;
import com.ai.aif.csf.protocol.restful.client.response.Response;
import com.ai.aif.csf.protocol.restful.client.response.ResponseFuture;
import com.ai.aif.csf.protocol.restful.client.utils.URIBuilder;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Log4JLoggerFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestClient implements IClient {
    
    private static final transient Log LOGGER = LogFactory.getLog(RestClient.class);
    
    private final Attributes attrs;
    
    /**
     * Null until connect succeeds. isActive and close treat null as not connected.
     */
    private Channel channel;
    
    public RestClient(Attributes attrs) {
        super();
        // Validation runs before the field is assigned. It throws NullPointerException for null
        // attrs, IllegalArgumentException for a blank ip, and RuntimeException for a missing or
        // non-numeric port.
        this.validAttrs(attrs);
        this.attrs = attrs;
    }
    
    private String ip() {
        return this.attrs.getString("ip");
    }
    
    private int port() {
        return this.attrs.getInt("port");
    }
    
    @Override
    public void connect() throws Exception {
        // Writes into the caller's Attributes object before ChannelInitializers.create receives
        // it, so the initializer sees this flag.
        attrs.put("sideFlag", "clientSideFlag");
        
        // Sets Netty's internal logger factory process-wide, not only for this client.
        InternalLoggerFactory.setDefaultFactory(Log4JLoggerFactory.INSTANCE);
        
        // One value serves as the socket connect timeout option and as the wait limit below. With
        // a default of 3000, both give up after three seconds.
        final int connectTimeOut = attrs.getInt("connectTimeoutInMillis", ProtocolConstants.DefaultValue.Client.CONNECT_TIMEOUT_MILLIS);
        final Bootstrap boot = new Bootstrap();
        
        boot.group(ClientNioThreadPool.sharedClientNioThreadPool())
            .channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeOut)
            .option(ChannelOption.SO_SNDBUF, attrs.getInt("soSndBuf", ProtocolConstants.DefaultValue.SO_SNDBUF))
            .option(ChannelOption.SO_RCVBUF, attrs.getInt("soRcvBuf", ProtocolConstants.DefaultValue.SO_RCVBUF))
            .handler(ChannelInitializers.create(attrs));
            
        final ChannelFuture f = boot.connect(this.ip(), this.port());
        // Returns false if the wait ends before the connect completes. Success needs both the
        // completed future and this flag, and a connect still pending at that point has a null
        // cause in the thrown exception.
        boolean rtn = f.awaitUninterruptibly(connectTimeOut, TimeUnit.MILLISECONDS);
        
        if (f.isSuccess() && rtn) {
            channel = f.channel();
            // The listener only logs. The field keeps the closed channel, so afterwards isActive
            // reports false and no reconnect happens here.
            channel.closeFuture().addListener(new ChannelFutureListener() {
                
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    LOGGER.error(future.channel() + " is closed,isActive:" + isActive());
                }
            });
        }
        else {
            throw new CsfException(CsfError.CAN_NOT_CONNECT_TO_REMOTE, new Object[] {attrs.getString("ip")
                                                                                      + ":" + attrs.getInt("port")},
                f.cause());
        }
    }
    
    private void validAttrs(Attributes attrs) {
        if (attrs == null) {
            throw new NullPointerException("Attributes==null");
        }
        
        if (StringUtils.isBlank(attrs.getString("ip"))) {
            throw new IllegalArgumentException("ip");
        }
        
        // Called only for the exception it throws. "80a" is logged and then "not found:port" is
        // thrown, because no default is given.
        attrs.getInt("port");
    }
    
    /* 
     * {@inheritDoc}
     */
    @Override
    public Response send(Request request, int timeout) throws Exception {
        // Blocks on ResponseFuture.get. The timeout goes to the future rather than being applied
        // here.
        return asyncSend(request, timeout).get();
    }
    
    /**
     * 异步发送请求，返回等待response的future；写入通道失败时，future直接得到发送错误Response
     * 
     * @param request request
     * @param timeout timeout
     * @return response future
     * @throws Exception Exception
     */
    public ResponseFuture asyncSend(final Request request, int timeout) throws Exception {
        // Fails fast with SEND_BUFFER_IS_FULL while Netty reports the outbound buffer above its
        // high-water mark, instead of queuing more data.
        if (channel.isWritable() == false) {
            throw new CsfException(CsfError.SEND_BUFFER_IS_FULL,
                new Object[] {attrs.getString("ip") + ":" + attrs.getInt("port")});
        }
        
        final URIBuilder builder = URIBuilder.newBuilder(this.ip(), this.port(), request);
        final String uri = builder.build();
        // An unpooled heap buffer that starts at 1024 bytes and grows as the serializer writes.
        final ByteBuf byteBuf = Unpooled.buffer(1024);
        // Leaves the buffer empty when the request data is null, giving a Content-Length of 0.
        encodeBody(byteBuf, request);
        
        Category.SerializeType serializeType = request.getSerializeType();
        if (LOGGER.isDebugEnabled()) {
            // Only JSON and XML bodies are logged as UTF-8 text, because other serialize types are
            // binary.
            if (serializeType == Category.SerializeType.JSON || serializeType == Category.SerializeType.XML) {
                LOGGER.debug(byteBuf.toString(CharsetUtil.UTF_8));
            }
        }
        final DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri, byteBuf);
        
        final HttpHeaders httpHeaders = httpRequest.headers();
        httpHeaders.set(HttpHeaderNames.HOST, builder.buildHost());
        httpHeaders.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        // Computed from the encoded content, so it must stay after encodeBody.
        httpHeaders.set(HttpHeaderNames.CONTENT_LENGTH, httpRequest.content().readableBytes());
        
        // must use "client-type" as key
        httpHeaders.set("client-type", "csf");
        // Custom headers carry the serialize type, version, service code and request id, so the
        // server can choose a deserializer and identify the call.
        httpHeaders.set("serialize-type", request.getSerializeType().getSerializeType());
        httpHeaders.set("csf_version", request.getVersion());
        httpHeaders.set("servicecode", request.getRequestData().getServiceCode());
        httpHeaders.set("csf_request_id", request.id());
        
        httpHeaders.add(HttpConversionUtil.ExtensionHeaderNames.SCHEME.text(), HttpScheme.HTTP.name());
        // 配置匹配 压缩
        httpHeaders.add(HttpHeaderNames.ACCEPT_ENCODING, HttpHeaderValues.GZIP);
        // add rather than set, so Accept-Encoding lists both gzip and deflate.
        httpHeaders.add(HttpHeaderNames.ACCEPT_ENCODING, HttpHeaderValues.DEFLATE);
        
        ((IXTraceModule) ModuleManager.get(IXTraceModule.class)).wrapperTrace(new AbsTraceWrapper(){

            @Override
            protected void wrapper(String key, String value) {
                // The trace module passes each of its key-value pairs here. set replaces any
                // header already present under the same name.
                httpHeaders.set(key, value);
            }
            
        });
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("#\u53d1\u9001rest\u8bf7\u6c42:" + httpRequest);
        }
        
        // Created before the write, so that the failure listener below has a pending future to
        // complete.
        final ResponseFuture respFuture = new ResponseFuture(channel, request, timeout);
        final ChannelFuture future = channel.writeAndFlush(httpRequest);
        future.addListener(new ChannelFutureListener() {
            
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("request send success,request id " + request.id());
                    }
                }
                else {
                    // On a write failure the pending future gets a built error Response. The
                    // caller's get then returns that Response instead of waiting for a reply that
                    // was never requested.
                    LOGGER.error("request send error:" + future.channel() + future.cause());
                    // 直接返回发送错误Response
                    ResponseFuture.received(future.channel(), respFuture.buildWrittenErrorResponse(future.cause()));
                }
                
            }
        });
        
        return respFuture;
    }
    
    /**
     * Returns the number of bytes serialized, or 0 when there is no data. The serializer is chosen
     * by the request's serialize type.
     */
    private int encodeBody(ByteBuf out, Request req) throws IOException {
        if (req.getData() == null) {
            return 0;
        }
        
        final ISerializer serializer = SerializerFactory.getSerializer(req.getSerializeType());
        final ByteBufOutputStream streamOut = new ByteBufOutputStream(out);
        serializer.serialize(req.getData(), streamOut);
        streamOut.flush();
        // Flushed and closed before writtenBytes is read, so any buffered output is in the ByteBuf
        // first.
        streamOut.close();
        return streamOut.writtenBytes();
    }
    
    /* 
     * {@inheritDoc}
     */
    @Override
    public void close() {
        if (this.channel != null) {
            // Closing is asynchronous: this returns at once, and the listener logs the outcome at
            // error level either way.
            this.channel.close().addListener(new ChannelFutureListener() {
                
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        LOGGER.error("close channel " + future.channel() + " success");
                    }
                    else {
                        LOGGER.error("close channel " + future.channel() + " error", future.cause());
                    }
                }
            });
        }
        else {
            LOGGER.error("close channel,but channel is null");
        }
    }
    
    @Override
    public boolean isActive() {
        if (this.channel != null) {
            // Becomes false once the connection is closed from either side.
            return this.channel.isActive();
        }
        
        return false;
    }
    
    @Override
    public String toString() {
        return "NettyClient [attrs=" + attrs + ", channel=" + channel + "]";
    }
    
}
