/*
 * Stand-in for CSF's IProtocolClientInvoker: how the CSF client calls a remote service over one protocol.
 */
package com.ai.aif.csf.api.client.service.protocol.invoker;

import java.util.Map;

public interface IProtocolClientInvoker {

    Map startRequest(RequestControlBean controlInfo, Map sysParams, Map busiParams) throws Exception;
}
