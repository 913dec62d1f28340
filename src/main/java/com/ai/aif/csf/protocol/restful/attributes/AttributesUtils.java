/*
 * Builds the client Attributes for one remote endpoint. It copies the connect timeout, heartbeat,
 * socket buffer, IO thread count and maximum content length from the two XConfig objects, then
 * adds the target ip and port.
 */
package com.ai.aif.csf.protocol.restful.attributes;

import com.ai.aif.csf.config.client.control.CfgClientControl;
import com.ai.aif.csf.config.client.protocol.CfgRestfulClient;
import com.ai.aif.csf.configure.factory.XConfig;

public class AttributesUtils {
    
    private AttributesUtils() {
        super();
    }
    
    public static Attributes clientAttributes(String ip, int port) {
        
        Attributes client = new Attributes();
        
        CfgClientControl cfgControl = XConfig.get(CfgClientControl.class);
        CfgRestfulClient cfg = XConfig.get(CfgRestfulClient.class);
        
        // These key names must match the ones RestClient reads. A renamed buffer or timeout key
        // makes connect fall back to its ProtocolConstants default, and a renamed ip or port key
        // makes the RestClient constructor throw.
        client.put("connectTimeoutInMillis", cfgControl.getClientDefaultConnTimeout());
        client.put("heartBeatInternal", cfg.heartBeatInternal());            
        client.put("heartBeatTimeout", cfg.heartBeatTimeout());
        client.put("soSndBuf", cfg.ioSoSndBuf());
        client.put("soRcvBuf", cfg.ioSoRcvBuf());
        
        client.put("ip", ip);
        // The int is boxed to an Integer, which getInt returns directly without parsing.
        client.put("port", port);
        
        client.put("ioThreadNum", cfg.ioThreadNum());
        
        client.put("maxContentLength", cfg.maxContentLength());
        
        return client;
    }
}
