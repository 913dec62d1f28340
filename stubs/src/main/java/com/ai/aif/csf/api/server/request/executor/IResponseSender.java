/*
 * Stand-in for CSF's IResponseSender: what the executor hands a service's result map to.
 */
package com.ai.aif.csf.api.server.request.executor;

import java.util.Map;

public interface IResponseSender {

    void send(Map result);
}
