/*
 * Stand-in for CSF's StringUtils: hands on to commons-lang's StringUtils.
 */
package com.ai.aif.csf.common.utils;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
