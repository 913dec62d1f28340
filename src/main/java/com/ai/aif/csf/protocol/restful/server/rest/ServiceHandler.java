/*
 * Handles each aggregated HTTP request coming through the Netty pipeline. The liveness and
 * readiness probe paths get a fixed reply. Every other request is parsed into an IRestRequest and
 * paired with a RestResponse. It is then handed to the executor with a UniformContext holding
 * service code, version, system and business parameters. The executor gets the response so it can
 * send the result later. A CsfException raised at submission is answered here through the same
 * response.
 */
package com.ai.aif.csf.protocol.restful.server.rest;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.exception.ExceptionResponse;
import com.ai.aif.csf.common.request.executor.adapter.ExecutorAdapter;
import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.protocol.restful.server.api.IRestRequest;
import com.ai.aif.csf.protocol.restful.server.builder.RequestBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private final static transient Logger log = Logger.getLogger(ServiceHandler.class);

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest fullHttpRequest) throws Exception {
        final String url = fullHttpRequest.uri();
        // The whole URI is compared case-insensitively, so a probe path carrying a query string
        // falls through to normal handling.
        if("/csf/csf_CheckService_liveness".equalsIgnoreCase(url) || "/csf/csf_CheckService_readiness".equalsIgnoreCase(url)){
            RestResponse.sendBeatResponse(fullHttpRequest, ctx);
            log.debug(">>>>>心跳检测");
        } else {
            // SimpleChannelInboundHandler releases fullHttpRequest once channelRead0 returns, so
            // the body has to be read during this call.
            final IRestRequest request = RequestBuilder.build(ctx, fullHttpRequest);
            final RestResponse response = RestResponse.build(ctx, request);

            UniformContext context = new UniformContext();
            context.setServiceCode(request.serviceCode());
            String version = "1.0";
            // Version falls back to "1.0" when missing, empty, or the literal text "null" in any
            // case.
            if(StringUtils.isNotEmpty(request.version()) && !"null".equalsIgnoreCase(request.version())){
                version = request.version();
            }
            context.setVersion(version);
            context.setSystemParams(request.sysParam());
            context.setBusinessParams(request.busiParam());
            context.setCalleeProtocol(Category.ProtocolType.RESTFUL);
            try {
                // The handler does not wait; the executor holds the response and sends through it.
                ExecutorAdapter.getInstance().asyncExecute(response, context);
            } catch (CsfException e) {
                // Only CsfException is caught here; other exceptions reach exceptionCaught. The
                // error map goes through the same send(Map) encoding as a normal result.
                Map data = ExceptionResponse.constructExceptionResponse(e, context.getServiceCode(),
                        context.getRequestId());
                response.send(data);
            }
        }


    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // IOExceptions are logged with their message only; others go to the default handling,
        // which passes them down the pipeline.
        if(cause instanceof IOException){
            log.warn(cause.getMessage());
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }
}
