/*
 * Builds and writes the HTTP reply for one REST call on a Netty channel. Chainable setters fill
 * mutable state: version, status, content type, charset, headers, cookies and a ByteBuf body.
 * send() then turns that state into one full response through toFullHttpResponse and writes it,
 * leaving the connection open only when the request asked for keep-alive. send(Map) picks the body
 * encoding from the request: fastjson text for JSON or Jackson XML for non-CSF clients, and
 * otherwise a ResponseData written by the serializer that matches the request's serialize type.
 * The static sendBeatResponse answers health probes without building an instance.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.api.server.request.executor.IResponseSender;
import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.serializer.ISerializer;
import com.ai.aif.csf.common.serializer.SerializerFactory;
import com.ai.aif.csf.configure.utils.Strings;
import com.ai.aif.csf.protocol.restful.client.response.ResponseData;
import com.ai.aif.csf.protocol.restful.server.api.IRestRequest;
import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * rest响应
 * 
 */
public class RestResponse implements IResponseSender {
  public static final FullHttpResponse DEFAULT_OK =
      new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

  // 开始时间戳
  private final long startTimestamp = System.currentTimeMillis();

  /** MINE ContentType: text */
  public static final String CONTENT_TYPE_TEXT = "text/plain";

  /** MINE ContentType: html */
  public static final String CONTENT_TYPE_HTML = "text/html";

  /** MINE ContentType: xml */
  public static final String CONTENT_TYPE_XML = "text/xml";

  /** MINE ContentType: js */
  public static final String CONTENT_TYPE_JAVASCRIPT = "application/javascript";

  /** MINE ContentType: json */
  public static final String CONTENT_TYPE_JSON = "application/json";

  /** MINE ContentType: json for IE */
  public static final String CONTENT_TYPE_JSON_IE = "text/json";

  // ---------------------------------------------------------------- fields

  /** netty channel context */
  private ChannelHandlerContext ctx;

  /**
   * Source of the serialize type, keep-alive flag, uuid, service code and echoed headers. It is
   * null when the instance comes from build(ctx); then no request-derived headers are added and
   * every send closes the connection.
   */
  private IRestRequest request;

  /** HTTP版本, default is 1.1 */
  private HttpVersion httpVersion = HttpVersion.HTTP_1_1;
  /** 状态码 */
  private HttpResponseStatus status = HttpResponseStatus.OK;
  /** 内容类型 */
  private String contentType = CONTENT_TYPE_HTML;
  /** 内容编码 */
  private String charset = "UTF-8";
  /** HTTP Headers */
  private HttpHeaders headers = new DefaultHttpHeaders();
  /** HTTP Cookie */
  private Set<Cookie> cookies = new HashSet<Cookie>();
  /** 返回内容 */
  private Object content = Unpooled.EMPTY_BUFFER;
  /** 是否已发送 */
  private boolean isSent;

  /**
   * Encodes result into the body and always finishes with send(). A JSON or XML request from a
   * non-CSF client gets text. Every other case, which is any CSF client or any other serialize
   * type, gets the binary ResponseData form. An encoding failure still sends a reply carrying the
   * error text.
   */
  @Override
  public void send(Map result) {
    // result 转换为json
    if ((request.serializeType() == Category.SerializeType.JSON) && !request.isCsfClient()) {
      // setJsonContent also sets Content-Type to application/json. The XML branch below uses plain
      // setContent, so its Content-Type stays at whatever was set before, text/html by default.
      this.setJsonContent(JSON.toJSONString(result));
    } else if ((request.serializeType() == Category.SerializeType.XML) && !request.isCsfClient()) {
      ObjectMapper xmlMapper = new XmlMapper();
      SerializationConfig serializationConfig = xmlMapper.getSerializationConfig();
      // Names the document's root element xml, so the normal reply and the error fallback below
      // share the same root.
      xmlMapper.setConfig(serializationConfig.withRootName("xml"));//注意添加这个根标签
      try {
        this.setContent(xmlMapper.writeValueAsString(result));
      } catch (JsonProcessingException e) {
        e.printStackTrace();
        // The fallback body reports the exception message under response with resultCode 1, while
        // the HTTP status stays as already set, OK by default.
        this.setContent("<xml><response>" + e.getMessage() + "</response><resultCode>1</resultCode></xml>");
      }
    } else {
      try {
        // ResponseData pairs the result with the request uuid. The buffer starts with room for
        // 1024 bytes and grows as the serializer writes.
        ResponseData responseData = new ResponseData(result, request.uuid());
        ByteBuf buf = Unpooled.buffer(1024);
        this.encodeBody(buf, responseData);
        // When the ResponseData content is null, encodeBody writes nothing and the body is sent as
        // an empty buffer.
        this.content = buf;
      } catch (IOException e) {
        e.printStackTrace();
        // Binary encoding failure becomes status 500 with the exception text, encoded in the
        // current charset.
        this.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR).setContent(e.toString());
      }
    }
    this.send();
  }

  /**
   * Serializes responseData into out with the serializer chosen by the request's serialize type
   * and returns the byte count. It returns 0 and leaves out untouched when the content is null.
   * The stream appends at out's writer index, so bytes land after anything already in the buffer.
   */
  private int encodeBody(ByteBuf out, ResponseData responseData) throws IOException {
    if (responseData.getContent() == null) {
      return 0;
    }
    ISerializer serializer = SerializerFactory.getSerializer(this.request.serializeType());
    ByteBufOutputStream streamOut = new ByteBufOutputStream(out);
    serializer.serialize(responseData, streamOut);
    streamOut.flush();
    streamOut.close();
    // writtenBytes counts only what this stream appended, not the whole buffer.
    return streamOut.writtenBytes();
  }

  /**
   * Creation time in milliseconds, fixed by the field initializer when the instance was
   * constructed.
   */
  public long startStamp() {
    return this.startTimestamp;
  }

  /**
   * 构造Response对象
   *
   * @param request
   */
  public RestResponse(ChannelHandlerContext ctx, IRestRequest request) {
    // ctx is the target of every write; request may be null.
    this.ctx = ctx;
    this.request = request;
  }

  /**
   * 设置HTTP版本
   *
   * @param httpVersion
   * @return
   */
  public RestResponse setHttpVersion(HttpVersion httpVersion) {
    this.httpVersion = httpVersion;
    return this;
  }

  /**
   * 设置HTTP状态码
   *
   * @param status
   * @return
   */
  public RestResponse setStatus(HttpResponseStatus status) {
    this.status = status;
    return this;
  }

  /**
   * 设置HTTP状态码
   *
   * @param status
   * @return
   */
  public RestResponse setStatus(int status) {
    // Converts the numeric code through Netty, reusing its constant for standard codes such as
    // 404.
    return this.setStatus(HttpResponseStatus.valueOf(status));
  }

  /**
   * 设置Content-Type
   *
   * @param contentType text/html
   * @return
   */
  public RestResponse setContentType(String contentType) {
    // Pass only the MIME type. toFullHttpResponse appends ";charset=" and the charset, so
    // "text/html" is sent as "text/html;charset=UTF-8".
    this.contentType = contentType;
    return this;
  }

  /**
   * Set charset:UTF-8
   * 
   * @param charset
   * @return
   */
  public RestResponse setCharset(String charset) {
    // Also controls how setContent(String) encodes text. Set it before that call, because text
    // already turned into bytes is not re-encoded.
    this.charset = charset;
    return this;
  }

  /**
   * 添加HTTP Header
   *
   * @param name HTTP Header Name
   * @param value HTTP Header Value
   * @return
   */
  public RestResponse addHeader(String name, Object value) {
    // add keeps earlier values under the same name; setHeader replaces them.
    this.headers.add(name, value);
    return this;
  }

  /**
   * 设置 HTTP Header
   *
   * @param name HTTP Header Name
   * @param value HTTP Header Value
   * @return
   */
  public RestResponse setHeader(String name, Object value) {
    this.headers.set(name, value);
    return this;
  }

  /**
   * 设置 Content-Length
   *
   * @param contentLength
   * @return
   */
  public RestResponse setContentLength(long contentLength) {
    // toFullHttpResponse overwrites Content-Length with the body's readable byte count, so this
    // value is replaced in every full response.
    this.setHeader(HttpHeaderNames.CONTENT_LENGTH.toString(), contentLength);
    return this;
  }

  /**
   * 设置支持Keep Alive
   *
   * @return
   */
  public RestResponse setKeepAlive() {
    // sendFull calls this itself for keep-alive requests.
    this.setHeader(HttpHeaderNames.CONNECTION.toString(), HttpHeaderValues.KEEP_ALIVE.toString());
    return this;
  }

  /**
   * 添加 Cookie
   *
   * @param cookie
   * @return
   */
  public RestResponse addCookie(Cookie cookie) {
    // cookies is a HashSet, so a cookie equal to one already held, by Netty's cookie equality,
    // yields no second Set-Cookie header.
    this.cookies.add(cookie);
    return this;
  }

  /**
   * 添加 Cookie
   *
   * @param key cookie name
   * @param value cookie value
   * @return
   */
  public RestResponse addCookie(String key, String value) {
    return this.addCookie(new DefaultCookie(key, value));
  }

  /**
   * Add Cookie to response header
   *
   * @param key cookie name
   * @param value cookie value
   * @param maxAgeInSeconds //< 0: Discard when Browser close; = 0: Discard now; > 0: Discard
   *        after period seconds
   * @param path the path of cookie
   * @param domain the domain of cookie
   * @return
   */
  public RestResponse addCookie(String key, String value, int maxAgeInSeconds, String path,
      String domain) {
    Cookie cookie = new DefaultCookie(key, value);
    // A null domain is left unset, so the cookie is scoped to the responding host. The path is set
    // even when null.
    if (domain != null) {
      cookie.setDomain(domain);
    }
    cookie.setMaxAge(maxAgeInSeconds);
    cookie.setPath(path);

    return this.addCookie(cookie);
  }

  /**
   * Add Cookie to response header
   *
   * @param key cookie name
   * @param value cookie value
   * @param maxAgeInSeconds //< 0: Discard when Browser close; = 0: Discard now; > 0: Discard
   *        after period seconds
   * @return
   */
  public RestResponse addCookie(String key, String value, int maxAgeInSeconds) {
    // Uses path "/" and no domain.
    return this.addCookie(key, value, maxAgeInSeconds, "/", null);
  }

  /**
   * 设置HTTP响应内容
   *
   * @param contentText
   * @return
   */
  public RestResponse setContent(String contentText) {
    // Charset.forName throws for an unknown charset name. The text is encoded with the charset set
    // at the time of this call.
    this.content = Unpooled.copiedBuffer(contentText, Charset.forName(charset));
    return this;
  }

  /**
   * 设置HTTP响应内容并设置Content-Type=CONTENT_TYPE_TEXT
   *
   * @param contentText
   * @return
   */
  public RestResponse setTextContent(String contentText) {
    this.setContentType(CONTENT_TYPE_TEXT);
    return this.setContent(contentText);
  }

  /**
   * 设置HTTP响应内容并设置Content-Type=CONTENT_TYPE_JSON
   *
   * @param contentText
   * @return
   */
  public RestResponse setJsonContent(String contentText) {
    this.setContentType(request != null && request.isIE() ? CONTENT_TYPE_JSON : CONTENT_TYPE_JSON);
    return this.setContent(contentText);
  }

  /**
   * 设置HTTP响应内容并设置Content-Type=CONTENT_TYPE_XML
   *
   * @param contentText
   * @return
   */
  public RestResponse setXmlContent(String contentText) {
    this.setContentType(CONTENT_TYPE_XML);
    return this.setContent(contentText);
  }

  /**
   * 设置HTTP响应内容
   *
   * @param contentBytes
   * @return
   */
  public RestResponse setContent(byte[] contentBytes) {
    // The bytes are copied, so later changes to the array do not reach the body.
    return this.setContent(Unpooled.copiedBuffer(contentBytes));
  }

  /**
   * 设置HTTP响应内容
   *
   * @param byteBuf
   * @return
   */
  public RestResponse setContent(ByteBuf byteBuf) {
    // The buffer is stored without copying and becomes the body of the full response, so it should
    // not be reused after send.
    this.content = byteBuf;
    return this;
  }

  /**
   * 设置HTTP响应内容
   *
   * @param file
   * @return
   */
  public RestResponse setContent(File file) {
    // Reads the whole file into memory. An IOException is rethrown unchecked, so chained setter
    // calls need no try/catch.
    try {
      return this.setContent(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Builds a headers-only response with the stored headers and one Set-Cookie per cookie. It
   * carries no body, Content-Type or Content-Length.
   */
  private DefaultHttpResponse toDefaultHttpResponse() {
    DefaultHttpResponse defaultHttpResponse = new DefaultHttpResponse(this.httpVersion, this.status);
    HttpHeaders httpHeaders = defaultHttpResponse.headers().add(this.headers);
    for (Cookie cookie : this.cookies) {
      httpHeaders.add(HttpHeaderNames.SET_COOKIE.toString(),
          ServerCookieEncoder.LAX.encode(cookie));
    }
    return defaultHttpResponse;
  }

  private FullHttpResponse toFullHttpResponse() {
    // The cast holds because every setter stores a ByteBuf and the default is the empty buffer.
    ByteBuf byteBuf = (ByteBuf) this.content;
    FullHttpResponse fullHttpResponse =
        new DefaultFullHttpResponse(this.httpVersion, this.status, byteBuf);
    // Stored headers are copied first, so the set calls below override any same-named ones.
    HttpHeaders httpHeaders = fullHttpResponse.headers().add(this.headers);
    httpHeaders.set(HttpHeaderNames.CONTENT_TYPE.toString(),
        this.contentType + ";charset=" + this.charset);
    httpHeaders.set(HttpHeaderNames.CONTENT_ENCODING.toString(), HttpHeaderValues.IDENTITY);
    // Example: a JSON body "{}" gives Content-Length 2.
    httpHeaders.set(HttpHeaderNames.CONTENT_LENGTH.toString(), byteBuf.readableBytes());
    // Echoes the serialize type and service code, and the csf_request_id header as x-request-id.
    // It also echoes the HTTP/2 stream id, which lets a reply converted from an HTTP/2 stream go
    // back to that stream.
    if (this.request != null) {
      httpHeaders.set("serialize-type",
          this.request.serializeType().getSerializeType());
      httpHeaders.set("serviceCode", this.request.serviceCode());
      String reqId = request.header("csf_request_id");
      if (Strings.isNotBlank(reqId)) {
        httpHeaders.set("x-request-id", reqId);
      }
      String streamId = request.header(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text().toString());
      if (Strings.isNotBlank(streamId)) {
        httpHeaders.set(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text(), streamId);
      }
    }
    // Cookies go last, one Set-Cookie header each, encoded with the LAX encoder.
    for (Cookie cookie : this.cookies) {
      httpHeaders.add(HttpHeaderNames.SET_COOKIE.toString(),
          ServerCookieEncoder.LAX.encode(cookie));
    }
    return fullHttpResponse;
  }


  /**
   * 发送数据
   */
  public ChannelFuture send() {
    // isSent becomes true once the write is queued, not when it completes, because writeAndFlush
    // is asynchronous.
    ChannelFuture channelFuture = this.sendFull();

    isSent = true;
    return channelFuture;
  }

  /**
   * 是否已发送过数据
   *
   * @return
   */
  protected boolean isSent() {
    return isSent;
  }

  /**
   * 发送完整响应
   *
   * @return
   */
  private ChannelFuture sendFull() {
    ChannelFuture channelFuture;
    // Keep-alive sends Connection: keep-alive and leaves the channel open; otherwise the channel
    // is closed after the write.
    if (this.request != null && this.request.isKeepAlive()) {
      this.setKeepAlive();
      channelFuture = ctx.writeAndFlush(this.toFullHttpResponse());
    } else {
      channelFuture = this.sendAndCloseFull();
    }
    return channelFuture;
  }

  /**
   * 发送完整响应并关闭链接
   *
   * @return
   */
  private ChannelFuture sendAndCloseFull() {
    // The CLOSE listener closes the channel when the write future completes, whether or not the
    // write succeeded.
    return ctx.writeAndFlush(this.toFullHttpResponse()).addListener(ChannelFutureListener.CLOSE);
  }

  /**
   * 发送空“尾部”
   *
   * @return
   */
  private ChannelFuture sendEmptyLast() {
    // Ends a chunked response with an empty last chunk, closing the channel only when the request
    // is not keep-alive.
    ChannelFuture channelFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
    if (false == request.isKeepAlive()) {
      channelFuture.addListener(ChannelFutureListener.CLOSE);
    }
    return channelFuture;
  }

  /**
   * 重定向（异步）
   *
   * @param uri 目标URI
   * @return
   */
  public ChannelFuture sendRedirect(String uri) {
    // Sends 302 with a Location header. The body is whatever content was set, empty by default.
    return this.setStatus(HttpResponseStatus.FOUND)
        .setHeader(HttpHeaderNames.LOCATION.toString(), uri).send();
  }

  /**
   * 发送错误信息（异步） and close the connection if no keepAlive
   *
   * @param status
   * @param msg
   * @return
   */
  public ChannelFuture sendError(HttpResponseStatus status, String msg) {
    // On an inactive channel nothing is written and null is returned, so callers must check the
    // future. The message is encoded in the current charset, and the content type is not changed.
    if(ctx.channel().isActive()) {
      return this.setStatus(status).setContent(msg).send();
    } else {
      return null;
    }

  }

  /**
   * 发送（异步）404错误（资源不存在）
   *
   * @param msg
   * @return
   */
  public ChannelFuture sendNotFound(String msg) {
    return this.sendError(HttpResponseStatus.NOT_FOUND, msg);
  }

  /**
   * 发送（异步）500错误（服务器内部错误）
   *
   * @param msg
   * @return
   */
  public ChannelFuture sendServerError(String msg) {
    return this.sendError(HttpResponseStatus.INTERNAL_SERVER_ERROR, msg);
  }

  /**
   * 构造Response
   *
   * @param request
   * @param ctx
   * @return
   */
  protected static RestResponse build(ChannelHandlerContext ctx,
      IRestRequest request) {
    return new RestResponse(ctx, request);
  }

  /**
   * A response with no request omits the request-derived headers and always closes after sending.
   */
  protected static RestResponse build(ChannelHandlerContext ctx) {
    return new RestResponse(ctx, null);
  }


  /**
   * Replies 200 with body "OK" to a health probe, echoing the HTTP/2 stream id when present. It
   * then closes the connection whatever the keep-alive setting.
   */
  public static void sendBeatResponse(FullHttpRequest fullHttpRequest, ChannelHandlerContext ctx) {
    DefaultFullHttpResponse defaultFullHttpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
            Unpooled.unreleasableBuffer(Unpooled.copiedBuffer("OK", CharsetUtil.UTF_8)));
    String streamId = fullHttpRequest.headers().get(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text().toString());
    if (Strings.isNotBlank(streamId)) {
      defaultFullHttpResponse.headers().set(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text(), streamId);
    }
    ctx.writeAndFlush(defaultFullHttpResponse);
    ctx.close();
  }
}
