/*
 * Reduces a comma-separated forwarded address list to one address for the client.
 */
package com.ai.aif.csf.protocol.restful.server.utils;

import com.ai.aif.csf.common.utils.StringUtils;

public class HttpUtil {

    /**
     * 多级反向代理时，X-Forwarded-For 中第一个非 unknown 的地址为客户端真实IP
     */
    public static String getMultistageReverseProxyIp(String ip) {
        for (String subIp : StringUtils.split(ip, ',')) {
            subIp = subIp.trim();
            if (StringUtils.isNotBlank(subIp) && !"unknown".equalsIgnoreCase(subIp)) {
                return subIp;
            }
        }
        // When every entry is blank or "unknown", the whole input comes back unchanged; for
        // example, "unknown, " is returned as is.
        return ip;
    }
}
