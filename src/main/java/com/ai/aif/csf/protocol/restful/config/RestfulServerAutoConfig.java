/*
 * Auto-configuration that applies only when Csf.Server.Protocol is configured as restful. It
 * receives the injected CfgRestfulServer and exposes a RestServer built from it as a bean.
 */
package com.ai.aif.csf.protocol.restful.config;

import com.ai.aif.csf.config.server.protocol.CfgRestfulServer;
import com.ai.aif.csf.configure.auto.annotation.ActiveProperties;
import com.ai.aif.csf.configure.auto.annotation.ConditionMustConfig;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XEnableAutoConfig;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.protocol.restful.server.RestServer;

@ConditionMustConfig("Csf.Server.Protocol:restful")
@ActiveProperties({CfgRestfulServer.class})
@XEnableAutoConfig
public class RestfulServerAutoConfig {

    @XInject
    private CfgRestfulServer cfg;


    // The cfg field must already be injected when this factory method runs, since the RestServer
    // is constructed directly from it.
    @XBean
    public RestServer configServer() {

        return new RestServer(cfg);
    }
}
