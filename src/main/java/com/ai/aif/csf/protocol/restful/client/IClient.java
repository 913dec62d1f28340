package com.ai.aif.csf.protocol.restful.client;

import com.ai.aif.csf.protocol.restful.client.request.Request;
import com.ai.aif.csf.protocol.restful.client.response.Response;

/**
 * In RestClient, send writes to the channel opened by connect, so connect must succeed first.
 */
public interface IClient{
    
    public void connect() throws Exception;
    
    public void close();
    
    /**
     * 发送请求并阻塞，等待response
     * 
     * @param request 请求
     * @param timeout 等待时间
     * @return 请求响应
     * @throws Exception 异常抛出
     */
    public Response send(Request request, int timeout) throws Exception;
    
    /**
     * 是否存活
     * 
     * @return 存活
     */
    public boolean isActive();
}
