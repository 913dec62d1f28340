/*
 * Client-side response holding the decoded ResponseData, its request id and two failure flags.
 * Network responses are built from bytes or a Netty ByteBuf, with the id copied from the decoded
 * data. Synthetic timeout and write-error responses carry only an id. ResponseFuture.received
 * looks a future up by that id and hands it the response, and returnFromResponse turns the flags
 * into exceptions.
 */
package com.ai.aif.csf.protocol.restful.client.response;

import com.ai.aif.csf.common.category.Category;
import com.ai.aif.csf.common.serializer.ISerializer;
import com.ai.aif.csf.common.serializer.SerializerFactory;
import com.ai.aif.csf.protocol.restful.client.request.Request;
import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Client端返回的响应对象
 */
public class Response {
    private static final long serialVersionUID = 6266425836816993687L;

    /**
     * 超时
     */
    private boolean isTimeouted = false;

    /**
     * 写发生错误
     */
    private boolean isWrittenError = false;

    /**
     * 请求号
     */
    private long id;

    /**
     * 异常
     */
    private Throwable cause;

    /**
     * Null for responses made by the id-only constructor, such as the timeout and write-error
     * ones.
     */
    private ResponseData data;

    private String jsonContent;

    /**
     * The id is copied from the decoded payload so ResponseFuture.received can find the waiting
     * future by it.
     */
    public Response(ByteBuf byteBuf, Category.SerializeType sType) throws IOException {
        this.data = decodeResponse(byteBuf,sType);
        this.id = data.getId();
    }

    public Response(byte[] bytes, Category.SerializeType sType) throws IOException {
        this.data = decodeResponse(bytes,sType);
        this.id = data.getId();
    }

    /**
     * The serializer must match the type the request was sent with, or deserialization into
     * ResponseData fails with an exception.
     */
    private ResponseData decodeResponse(byte[] in,Category.SerializeType enumType) throws IOException {
        ISerializer serializer = SerializerFactory.getSerializer(enumType);

        return (ResponseData) serializer.deserialize(new ByteArrayInputStream(in),ResponseData.class,true);
    }

    private ResponseData decodeResponse(ByteBuf in,Category.SerializeType enumType) throws IOException {
        ISerializer serializer = SerializerFactory.getSerializer(enumType);

        // Reads from the buffer through a stream view, so decoding starts at the buffer's current
        // reader position.
        return (ResponseData) serializer.deserialize(new ByteBufInputStream(in),ResponseData.class,true);
    }

    /**
     * Does nothing unless jsonContent is set; otherwise the id is replaced by sysParam.uuid parsed
     * as a string, e.g. {"sysParam":{"uuid":"42"}} gives id 42.
     */
    public void build() {
        if (jsonContent == null) {
            return;
        }
        Map responseMap = JSON.parseObject(jsonContent,HashMap.class);
        Map sysParam = (Map) responseMap.get("sysParam");
        id = Long.valueOf((String) sysParam.get("uuid"));
    }

    /**
     * Carries only the id, leaving data null and both flags false.
     */
    public Response(long id) {
        this.id = id;
    }

    /**
     * 返回请求id
     * 
     * @return 请求id
     */
    public long id() {
        return id;
    }

    /**
     * 创建超时的响应数据对象
     *
     * @return 响应数据对象
     */
    public static Response buildTimeoutedResponse(long id) {
        // ResponseFuture.returnFromResponse turns this flag into a CLIENT_TIME_OUT exception.
        Response resp = new Response(id);
        resp.isTimeouted = true;
        return resp;
    }

    /**
     * 创建写错误的响应数据对象
     * 
     * @param id
     *            请求id
     * @param t
     *            异常信息
     * @return 响应数据对象
     */
    public static Response buildWrittenErrorResponse(long id, Throwable t) {
        // The cause is kept on the response, but returnFromResponse raises
        // REQUEST_WRITE_ERROR_REPONSE without it.
        Response resp = new Response(id);
        resp.isWrittenError = true;
        resp.cause = t;
        return resp;
    }

    /**
     * 根据请求request创建响应数据对象
     * 
     * @param req
     *            请求对象
     * @return 响应数据对象
     */
    public static Response fromRequest(Request req) {
        // Copies only the request id so the response can be routed back to the same future.
        return new Response(req.id());
    }

    public ResponseData getResponseData() {
        return data;
    }

    /**
     * 设置响应数据
     * 
     * @param data
     *            数据对象
     */
    public void setResponseData(ResponseData data) {
        this.data = data;
    }

    /**
     * 返回响应数据
     * 
     * @return 数据对象
     */
    public Object getData() {
        // Returns the same object as getResponseData, only typed as Object.
        return data;
    }

    /**
     * 设置响应数据
     * 
     * @param in
     *            数据对象
     */
    public void setData(Object in) {

        // Null clears the data rather than being rejected.
        if (in == null) {
            data = null;
            return;
        }

        // Only ResponseData is accepted; any other type fails with its class name in the message.
        if (!(in instanceof ResponseData)) {
            throw new RuntimeException("none compatible data:" + in.getClass());
        }

        data = (ResponseData) in;
    }

    /**
     * Fixed false, the counterpart of Request.isRequest.
     */
    public boolean isRequest() {
        return false;
    }

    public boolean isTimeouted() {
        return isTimeouted;
    }

    public boolean isWrittenError() {
        return isWrittenError;
    }
}
