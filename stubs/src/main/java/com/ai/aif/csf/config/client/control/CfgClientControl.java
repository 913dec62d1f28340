/*
 * Stand-in for CSF's CfgClientControl: the client's connect timeout in ms, from the System property
 * "csf.client.control.clientDefaultConnTimeout" (default 3000).
 */
package com.ai.aif.csf.config.client.control;

public class CfgClientControl {

    public int getClientDefaultConnTimeout() {
        return Integer.getInteger("csf.client.control.clientDefaultConnTimeout", 3000);
    }
}
