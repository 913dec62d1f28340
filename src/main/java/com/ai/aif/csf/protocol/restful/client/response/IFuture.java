package com.ai.aif.csf.protocol.restful.client.response;

/**
 * 回复数据接口IFuture
 */
public interface IFuture {

    /**
     * 获取回复
     * 
     * @return 回复对象
     * @throws Exception
     *             异常
     */
    Response get() throws Exception;

    /**
     * 判断是否完成
     * 
     * @return 完成返回true，否则false
     */
    boolean isDone();
}
