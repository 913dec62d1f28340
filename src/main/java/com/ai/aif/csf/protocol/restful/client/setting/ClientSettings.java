/*
 * Builds the attribute set for a RESTful client connection to one ip and port, combining a fixed
 * connect timeout, the given address, and the heartbeat, socket buffer, IO thread and
 * content-length values read from the CfgRestfulClient configuration.
 */
package com.ai.aif.csf.protocol.restful.client.setting;

import com.ai.aif.csf.config.client.protocol.CfgRestfulClient;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.protocol.restful.attributes.Attributes;
import com.ai.aif.csf.protocol.restful.constants.ProtocolConstants;

public class ClientSettings {

    public static Attributes clientAttributes(String ip, int port) {

        // The configuration is fetched on every call, and a new Attributes object is returned each
        // time, so callers may change their copy without affecting others.
        CfgRestfulClient cfg = XConfig.get(CfgRestfulClient.class);

        Attributes client = new Attributes();
        // 超时时间设置为10s
        client.put(ProtocolConstants.Keys.Client.CONNECT_TIMEOUT_MILLIS, "10000");
        client.put(ProtocolConstants.Keys.Client.HEART_BEAT_INTERNAL, cfg.heartBeatInternal());
        client.put(ProtocolConstants.Keys.Client.HEART_BEAT_TIMEOUT, cfg.heartBeatTimeout());
        client.put(ProtocolConstants.Keys.SO_SNDBUF, cfg.ioSoSndBuf());
        client.put(ProtocolConstants.Keys.SO_RCVBUF, cfg.ioSoRcvBuf());
        client.put(ProtocolConstants.Keys.IP, ip);
        // The port is stored as an int, while the connect timeout above is stored as the string
        // "10000".
        client.put(ProtocolConstants.Keys.PORT, port);
        client.put(ProtocolConstants.Keys.IO_THREAD_NUM, cfg.ioThreadNum());
        client.put(ProtocolConstants.Keys.MAX_CONTENT_LENGTH, cfg.maxContentLength());
        return client;
    }
}
