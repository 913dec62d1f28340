/*
 * Helpers for REST request text: extracting the path from a URI string, and re-reading a string's
 * bytes under a different charset.
 */
package com.ai.aif.csf.protocol.restful.server.utils;

import com.ai.aif.csf.common.utils.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

public class RestFulUtil {
    public static String getPath(String uriStr) {
        try {
            // For example, "/a/b?x=1" gives "/a/b"; a malformed URI is rethrown as an unchecked
            // RuntimeException.
            return new URI(uriStr).getPath();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static String convert(String source, Charset srcCharset, Charset destCharset) {
        if (null == srcCharset) {
            srcCharset = Charset.forName("ISO_8859_1");
        }
        if (null == destCharset) {
            destCharset = Charset.forName("UTF-8");
        }

        if (StringUtils.isBlank(source) || srcCharset.equals(destCharset)) {
            return source;
        }
        // The string is encoded with srcCharset and those bytes are decoded as destCharset, so
        // with the defaults, text read as ISO-8859-1 becomes UTF-8.
        return new String(source.getBytes(srcCharset), destCharset);
    }
}
