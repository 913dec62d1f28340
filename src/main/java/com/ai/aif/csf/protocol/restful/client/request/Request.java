/*
 * Client-side request envelope carrying the RequestData, serialization type, version, a numeric id
 * and the time it was built. The id is what ResponseFuture registers and what the matching
 * Response must carry back.
 */
package com.ai.aif.csf.protocol.restful.client.request;

import com.ai.aif.csf.common.category.Category;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 请求对象，序列化之后传送到服务端，里面包含数据对象，请求流水号，版本号，序列化方式和开始时间
 */
public class Request {

    private static final long serialVersionUID = 174768125501249427L;

    /**
     * Shared across all instances, so ids from the no-argument constructor start at 1 and never
     * repeat within one process.
     */
    private static final AtomicLong IDS = new AtomicLong(0);
    /**
     * request不允许修改
     */
    private final long startTimestamp = System.currentTimeMillis();

    private RequestData data = null;

    private Category.SerializeType serializeType;

    private String version;

    private long id;

    public Request() {
        id = IDS.incrementAndGet();
    }

    /**
     * Takes the id as given without touching the counter, so the caller is responsible for it not
     * clashing with generated ids.
     */
    public Request(long id) {
        this.id = id;
    }

    public void setRequestData(RequestData data) {
        this.data = data;
    }

    public RequestData getRequestData() {
        return data;
    }

    /**
     * 返回请求开始的现实时间戳，单位毫秒
     * 
     * @return 请求开始时间
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * 返回请求数据数据
     * 
     * @return 请求数据数据
     */
    public Object getData() {
        // Returns the same object as getRequestData, only typed as Object.
        return data;
    }

    /**
     * 设置请求数据数据
     * 
     * @param in
     *            请求数据数据
     */
    public void setData(Object in) {

        // Null clears the payload rather than being rejected.
        if (in == null) {
            data = null;
            return;
        }

        // Only RequestData is accepted; any other type fails immediately with its class name in
        // the message.
        if (!(in instanceof RequestData)) {
            throw new RuntimeException("none compatible data:" + in.getClass());
        }

        data = (RequestData) in;
    }

    /**
     * Fixed true here; Response returns false from the same method.
     */
    public boolean isRequest() {
        return true;
    }

    public long id() {
        return id;
    }

    public String jsonContent() {
        // Serializes only the business parameters through RequestData; the payload must have been
        // set first.
        return data.jsonContent();
    }

    public Category.SerializeType getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(Category.SerializeType serializeType) {
        this.serializeType = serializeType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
