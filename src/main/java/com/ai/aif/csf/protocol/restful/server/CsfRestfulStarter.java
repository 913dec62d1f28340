/*
 * Starts the RESTful server process. start boots the application through EntryApplication with
 * this class and calls waitToClose on the result of run. This class's waitToClose looks up the
 * RestServer in ModuleManager and blocks on it, and stop shuts down that same stored server.
 */
package com.ai.aif.csf.protocol.restful.server;

import com.ai.aif.csf.api.server.starter.IStarter;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.configure.auto.annotation.XBootApplication;
import com.ai.aif.csf.configure.boot.EntryApplication;
import com.ai.aif.csf.module.ModuleManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XBootApplication
public class CsfRestfulStarter implements IStarter {

    private static transient Log LOGGER = LogFactory.getLog(CsfRestfulStarter.class);

    private RestServer restServer;

    @Override
    public void start() throws Exception {
        try {
            EntryApplication
                .run(CsfRestfulStarter.class)
                .waitToClose();
        } catch (Throwable e) {
            // Any Throwable, including Errors, is wrapped in a checked Exception so that start
            // keeps the IStarter signature.
            throw new Exception(e);
        }
    }

    public void waitToClose() {
        try {
            restServer = (RestServer) ModuleManager.get(RestServer.class);
            restServer.waitToClose();
        } catch (CsfException e) {
            LOGGER.error("Restful服务器等待关闭Interrupted", e);
        }

    }

    /**
     * restServer is assigned only inside waitToClose, so stop requires waitToClose to have run
     * first.
     */
    public void stop() {
        restServer.stop();
    }

    public static void main(String[] args) throws Exception {
        IStarter starter = new CsfRestfulStarter();
        starter.start();
    }
}
