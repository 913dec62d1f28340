/*
 * Stand-in for CSF's RequestControlBean: what the CSF client decided for one call (service, host, format, timeout).
 */
package com.ai.aif.csf.api.client.service.protocol.invoker;

public class RequestControlBean {

    private String serviceCode;

    private String serializeType;

    private String version;

    private int clientTimeout;

    private Host chosenHost;

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getSerializeType() {
        return serializeType;
    }

    public void setSerializeType(String serializeType) {
        this.serializeType = serializeType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Client timeout in milliseconds. */
    public int getClientTimeout() {
        return clientTimeout;
    }

    public void setClientTimeout(int clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    public Host getChosenHost() {
        return chosenHost;
    }

    public void setChosenHost(Host chosenHost) {
        this.chosenHost = chosenHost;
    }

    /** The remote host chosen for the call. */
    public static class Host {

        private final String host;

        private final int port;

        public Host(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
