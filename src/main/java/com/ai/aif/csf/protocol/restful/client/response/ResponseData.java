/*
 * Serializable body of a reply: a content map and the request id it answers. Response reads the id
 * to route the reply, and the invoker returns the content map to the caller.
 */
package com.ai.aif.csf.protocol.restful.client.response;

import java.io.Serializable;
import java.util.Map;

/**
 * 响应对象的数据结构
 */
public class ResponseData  implements Serializable{

    private static final long serialVersionUID = 2562540619243627719L;

    /**
     * 响应数据
     */
    private Map content;

    /**
     * 流水号
     */
    private long id;

    /**
     * Keeps the map by reference without copying it.
     */
    public ResponseData(Map content, long id) {
        this.content = content;
        this.id = id;
    }

    public ResponseData() {}

    public Map getContent() {
        return content;
    }

    public void setContent(Map content) {
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
