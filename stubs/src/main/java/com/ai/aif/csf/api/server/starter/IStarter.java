/*
 * Stand-in for CSF's IStarter (the CSF framework is not served by any registry): a startable server.
 */
package com.ai.aif.csf.api.server.starter;

public interface IStarter {

    void start() throws Exception;
}
