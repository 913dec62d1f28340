/*
 * Stand-in for CSF's CfgSerializeKryo: the default serialize type, from the System property
 * "csf.serialize.serializeType" (default "java").
 */
package com.ai.aif.csf.config.common.serialize;

public class CfgSerializeKryo {

    public String serializeType() {
        return System.getProperty("csf.serialize.serializeType", "java");
    }
}
