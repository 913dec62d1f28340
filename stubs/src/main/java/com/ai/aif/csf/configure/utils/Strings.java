/*
 * Stand-in for CSF's Strings: hands on to commons-lang's StringUtils.
 */
package com.ai.aif.csf.configure.utils;

public class Strings extends org.apache.commons.lang.StringUtils {
}
