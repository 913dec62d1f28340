/*
 * Parses an XML request body into business parameters and builds system parameters from the
 * request's headers and parameters. All work happens in the constructor after the base class has
 * set up the request. The body is decoded as UTF-8 and parsed by a StAX factory with DTDs and
 * external entities turned off. The uuid, client IP and app name are then added to the header map.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.protocol.restful.server.abs.BaseRestRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * xml格式的rest请求
 *
 */
public class XmlRequest extends BaseRestRequest {
  private final static transient Logger log = Logger.getLogger(XmlRequest.class);

  private Map busiParam;

  private Map sysParam;

  @Override
  public Map busiParam() {
    return this.busiParam;
  }

  @Override
  public Map sysParam() {
    return this.sysParam;
  }

  public XmlRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest,Category.SerializeType serializeType) throws Exception {
    super(ctx, fullHttpRequest,serializeType);
    // The body is decoded as UTF-8 whatever charset the request declares.
    String xml = this.byteContent().toString(CharsetUtil.UTF_8);
    // no DTDs or external entities in client-supplied xml
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    ObjectMapper xmlMapper = new XmlMapper(new XmlFactory(inputFactory));
    // Child elements of the root become map keys. A parse error propagates out of the constructor.
    busiParam = xmlMapper.readValue(xml, HashMap.class);
    this.sysParam = headerBuilder.getHeaders();
    String uuid = paramBuilder.getParam("uuid");
    // The uuid comes from the "uuid" parameter. When blank, a random UUID with its hyphens removed
    // is used, giving 32 hex characters.
    if (StringUtils.isBlank(uuid)) {
      uuid = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
    }

    this.sysParam.put("uuid", uuid);
    // add customer ip
    this.sysParam.put("csf.app.ip", this.ip);

    String appName = this.headerBuilder.getHeader("csf.app.name");
    // The app name prefers the csf.app.name header and falls back to the "app" parameter, so it
    // can still end up null.
    if (StringUtils.isBlank(appName)) {
      appName = this.paramBuilder.getParam("app");
    }
    this.sysParam.put("csf.app.name", appName);
  }





}
