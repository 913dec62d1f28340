/*
 * Stand-in for CSF's CfgRestfulServer: the restful server's settings, read from the System
 * properties "csf.restful.server.<key>" (port, acceptThreadNum, ioThreadNum, maxContentLength).
 */
package com.ai.aif.csf.config.server.protocol;

public class CfgRestfulServer {

    public int getInt(String key, int defaultValue) {
        return Integer.getInteger("csf.restful.server." + key, defaultValue);
    }
}
