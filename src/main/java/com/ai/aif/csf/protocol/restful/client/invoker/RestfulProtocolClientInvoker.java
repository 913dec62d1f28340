/*
 * Sends one service call over the RESTful client and returns the response content map. It wraps
 * the service code, system parameters and business parameters into a Request and picks the
 * serialization type. It then borrows a pooled client keyed by the chosen host and port, sends
 * with the client timeout, and returns the client to the pool. The return happens whether the send
 * succeeds or throws.
 */
package com.ai.aif.csf.protocol.restful.client.invoker;

import com.ai.aif.csf.api.client.service.protocol.invoker.IProtocolClientInvoker;
import com.ai.aif.csf.api.client.service.protocol.invoker.RequestControlBean;
import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.protocol.restful.client.IClient;
import com.ai.aif.csf.protocol.restful.client.pool.ClientConnectionManager;
import com.ai.aif.csf.protocol.restful.client.request.Request;
import com.ai.aif.csf.protocol.restful.client.request.RequestData;
import com.ai.aif.csf.protocol.restful.client.response.Response;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @program CSF
 * @description HTTP服务调用调用器，用于调用HTTP服务
 */
public class RestfulProtocolClientInvoker implements IProtocolClientInvoker {

    private static final transient Log LOGGER = LogFactory.getLog(RestfulProtocolClientInvoker.class);

    @Override
    /**
     *
     * @param controlInfo 控制参数，里面含有服务的各种控制信息
     * @param sysParams 系统参数，比如请求流水号，调用时间等
     * @param busiParams 业务请求参数列表，包括服务参数和服务响应数据
     * @return 响应数据
     */
    public Map startRequest(RequestControlBean controlInfo, Map sysParams, Map busiParams)
            throws Exception {

        //1. 包装服务调用参数
        RequestData requestData = new RequestData(controlInfo.getServiceCode(),sysParams,busiParams);
        // Each new Request takes the next id from a process-wide counter, and that id is what the
        // response is later matched on.
        Request request = new Request();
        request.setRequestData(requestData);
        //设置序列化方式
        Category.SerializeType type = Category.SerializeType.getSerializeType(controlInfo.getSerializeType());

        // An unrecognised serialize type falls back to Java binary, so the request never carries
        // UNKNOWN and the response can still be decoded with a concrete serializer.
        request.setSerializeType(type == Category.SerializeType.UNKNOWN ?
                Category.SerializeType.BINARY_JAVA : type);
        request.setVersion(controlInfo.getVersion());

        //2.1 取服务对应的客户端实例
        String ip = controlInfo.getChosenHost().getHost();
        int port = controlInfo.getChosenHost().getPort();
        // Starts as null so the finally block returns a client only when borrowing actually
        // succeeded; a failed borrow leaves nothing to give back.
        IClient client = null;

        try {
            // Blocks up to the pool's max wait when every client for this ip:port is in use, and
            // throws if none frees up in time.
            client = ClientConnectionManager.getInstance().borrowClient(ip, port);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("use client instance of "+client);
            }
            //2.2 Restful调用服务的入口
            Response resp = client.send(request,controlInfo.getClientTimeout());

            // Only the content map of the decoded ResponseData is handed back; the response id is
            // dropped here.
            return resp.getResponseData().getContent();
        } finally {
            // Return uses the same ip and port as the borrow, so the client goes back under the
            // same "ip:port" key it came from.
            if (client != null) {
                ClientConnectionManager.getInstance().returnClient(ip, port, client);
            }
        }
    }
}
