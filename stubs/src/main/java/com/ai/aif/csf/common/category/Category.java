/*
 * Stand-in for CSF's Category: the serialize types and protocol types the module names.
 */
package com.ai.aif.csf.common.category;

public class Category {

    public enum SerializeType {
        JSON("json"), XML("xml"), BINARY_JAVA("java"), UNKNOWN("unknown");

        private final String serializeType;

        SerializeType(String serializeType) {
            this.serializeType = serializeType;
        }

        /** The text carried in the "serialize-type" header. */
        public String getSerializeType() {
            return serializeType;
        }

        /** The type whose header text this is (case ignored); UNKNOWN for any other text. */
        public static SerializeType getSerializeType(String text) {
            for (SerializeType type : values()) {
                if (type.serializeType.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public enum ProtocolType {
        RESTFUL
    }
}
