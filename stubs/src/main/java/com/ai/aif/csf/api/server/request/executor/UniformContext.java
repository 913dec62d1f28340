/*
 * Stand-in for CSF's UniformContext: one service call as the executor sees it.
 */
package com.ai.aif.csf.api.server.request.executor;

import com.ai.aif.csf.common.category.Category;

import java.util.Map;

public class UniformContext {

    private String serviceCode;

    private String version;

    private Map systemParams;

    private Map businessParams;

    private Category.ProtocolType calleeProtocol;

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map getSystemParams() {
        return systemParams;
    }

    public void setSystemParams(Map systemParams) {
        this.systemParams = systemParams;
    }

    public Map getBusinessParams() {
        return businessParams;
    }

    public void setBusinessParams(Map businessParams) {
        this.businessParams = businessParams;
    }

    public void setCalleeProtocol(Category.ProtocolType calleeProtocol) {
        this.calleeProtocol = calleeProtocol;
    }

    /** The call's id: the system parameter "uuid", when the caller gave one. */
    public String getRequestId() {
        Object uuid = systemParams == null ? null : systemParams.get("uuid");
        return uuid == null ? null : uuid.toString();
    }
}
