/*
 * Stand-in for CSF's CfgRestfulClient: the restful client's settings, read on each call from the
 * System properties "csf.restful.client.<name>"; the defaults are the module's ProtocolConstants.
 */
package com.ai.aif.csf.config.client.protocol;

public class CfgRestfulClient {

    private static final String PREFIX = "csf.restful.client.";

    /** "upgrade" (h2c upgrade), "prior" (h2c prior knowledge), anything else HTTP/1.1. */
    public String http2Flag() {
        return System.getProperty(PREFIX + "http2Flag", "http1");
    }

    public int heartBeatInternal() {
        return Integer.getInteger(PREFIX + "heartBeatInternal", 1000 * 30);
    }

    public int heartBeatTimeout() {
        return Integer.getInteger(PREFIX + "heartBeatTimeout", 1000 * 60);
    }

    public int ioSoSndBuf() {
        return Integer.getInteger(PREFIX + "ioSoSndBuf", 65535);
    }

    public int ioSoRcvBuf() {
        return Integer.getInteger(PREFIX + "ioSoRcvBuf", 65535);
    }

    public int ioThreadNum() {
        return Integer.getInteger(PREFIX + "ioThreadNum", Runtime.getRuntime().availableProcessors() * 2);
    }

    public int maxContentLength() {
        return Integer.getInteger(PREFIX + "maxContentLength", 1024 * 1024 * 20);
    }

    public CfgClientCommonPool commonPool() {
        return new CfgClientCommonPool();
    }

    /** Connection pool sizes per target "ip:port". */
    public static class CfgClientCommonPool {

        public int minIdlePerTarget() {
            return Integer.getInteger(PREFIX + "minIdlePerTarget", 1);
        }

        public int maxIdlePerTarget() {
            return Integer.getInteger(PREFIX + "maxIdlePerTarget", 5);
        }

        public int maxTotalPerTarget() {
            return Integer.getInteger(PREFIX + "maxTotalPerTarget", 5);
        }
    }
}
