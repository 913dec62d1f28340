/*
 * Serializable payload of a call: the service code, the system-level parameters and the business
 * parameters, held as raw maps exactly as passed in. RestfulProtocolClientInvoker fills it through
 * the three-argument constructor. jsonContent renders only the business parameters as JSON.
 */
package com.ai.aif.csf.protocol.restful.client.request;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Map;

/**
 * CSF客户端请求数据对象
 */
public class RequestData implements Serializable{

    private static final long serialVersionUID = 6339523529559442838L;

    /**
     * 服务码
     */
    private String serviceCode;

    /**
     * 系统级参数
     */
    private Map sysParams;

    /**
     * 业务参数
     */
    private Map busiParams;

    /**
     * Stores the maps by reference, so later changes by the caller are visible in the request.
     */
    public RequestData(String serviceCode,Map sysParams,Map busiParams) {
        this.serviceCode = serviceCode;
        this.sysParams = sysParams;
        this.busiParams = busiParams;
    }

    /**
     * Leaves every field null.
     */
    public RequestData(){}

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public Map getSysParams() {
        return sysParams;
    }

    public void setSysParams(Map sysParams) {
        this.sysParams = sysParams;
    }

    public Map getBusiParams() {
        return busiParams;
    }

    public void setBusiParams(Map busiParams) {
        this.busiParams = busiParams;
    }

    /**
     * Uses fastjson on busiParams alone; serviceCode and sysParams do not appear in this JSON.
     */
    public String jsonContent() {
        return JSON.toJSONString(busiParams);
    }
}
