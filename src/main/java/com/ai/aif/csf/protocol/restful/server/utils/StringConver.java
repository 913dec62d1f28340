/*
 * Four parsers share one pattern: a blank string, or one the wrapper type's valueOf rejects,
 * yields the caller's default, which may itself be null.
 */
package com.ai.aif.csf.protocol.restful.server.utils;

import com.ai.aif.csf.common.utils.StringUtils;

/**
 * 字符串转数字，空值或无法转换时返回默认值
 */
public class StringConver {

    public static Integer toInt(String value, Integer defaultValue) {
        try {
            // The value is trimmed first, so " 42 " gives 42. "3000000000" overflows int and falls
            // back to the default, as does "4.2".
            return StringUtils.isBlank(value) ? defaultValue : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Long toLong(String value, Long defaultValue) {
        try {
            return StringUtils.isBlank(value) ? defaultValue : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Double toDouble(String value, Double defaultValue) {
        try {
            // Double.valueOf also accepts forms such as "NaN" and "1e3", which come back as
            // numbers rather than as the default.
            return StringUtils.isBlank(value) ? defaultValue : Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Float toFloat(String value, Float defaultValue) {
        try {
            return StringUtils.isBlank(value) ? defaultValue : Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
