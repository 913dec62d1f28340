/*
 * Collects all of a request's parameters into one map at construction. Query-string values go in
 * first. For any method other than GET, form attributes and completed file uploads decoded from
 * the body follow and replace query values of the same name. Every typed getter reads that map
 * through getParam(String), so its conversions and defaults apply to whatever value type was
 * stored.
 */
package com.ai.aif.csf.protocol.restful.server.builder;

import com.ai.aif.csf.common.utils.StringUtils;
import com.ai.aif.csf.protocol.restful.server.utils.RestFulUtil;
import com.ai.aif.csf.protocol.restful.server.utils.StringConver;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RestParamBuilder {
    private static final transient Logger log = Logger.getLogger(RestParamBuilder.class);

    /**
     * One factory is shared by all requests. With MINSIZE, a decoded part stays in memory until it
     * grows past that size and then moves to disk.
     */
    private static final HttpDataFactory HTTP_DATA_FACTORY = new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE);

    private FullHttpRequest fullHttpRequest;
    /**
     * Values are a String for a single query value or form field, a List<String> for a repeated
     * query key, and a byte[] for a file upload.
     */
    private Map<String, Object> params = new HashMap<>();
    private boolean isIE;

    public static RestParamBuilder newBuilder(FullHttpRequest fullHttpRequest, boolean isIE) {
        return new RestParamBuilder(fullHttpRequest, isIE);
    }

    private RestParamBuilder(FullHttpRequest fullHttpRequest, boolean isIE) {
        this.fullHttpRequest = fullHttpRequest;
        this.isIE = isIE;
        putParams(new QueryStringDecoder(fullHttpRequest.uri()));
        if (fullHttpRequest.method() != HttpMethod.GET) {
            HttpPostRequestDecoder decoder = null;
            try {
                decoder = new HttpPostRequestDecoder(HTTP_DATA_FACTORY, fullHttpRequest);
                putParams(decoder);
            } catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
                // 请求体不是表单（如JSON、XML），不从中取参数
                log.debug(e.getMessage());
            } finally {
                // The decoder is destroyed whether body decoding succeeded or failed, so the parts
                // it created through the shared factory are cleaned up.
                if (null != decoder) {
                    decoder.destroy();
                }
            }
        }
    }

    /**
     * 根据名称获取uri中所带参数
     */
    public String getParam(String name) {
        Object value = params.get(name);
        if (null == value) {
            return null;
        }
        // Non-string values are rendered with toString. Repeated query keys ?id=1&id=2 therefore
        // come back as "[1, 2]", and a file upload gives an array identity string rather than its
        // content.
        if (value instanceof String) {
            return (String) value;
        }
        return value.toString();
    }

    /**
     * 根据名称获取uri中所带参数
     *
     * @param charset 参数如果是字符串，请指定原字符串的编码
     */
    public String getParam(String name, Charset charset) {
        // The charset conversion below runs only for GET. For other methods the stored value is
        // returned unchanged, and both charset arguments are ignored.
        if (null == charset) {
            charset = CharsetUtil.ISO_8859_1;// 默认认为原字符串是ISO-8859-1的编码
        }
        Charset destCharset = CharsetUtil.UTF_8;// 默认目标字符集为UTF-8
        if (this.isIE) {
            // The target charset is GBK for IE clients and UTF-8 otherwise. For a non-IE GET with
            // charset null, the value is converted from ISO-8859-1 to UTF-8.
            destCharset = Charset.forName("GBK");
        }

        String value = getParam(name);

        if (HttpMethod.GET == this.fullHttpRequest.method()) {
            value = RestFulUtil.convert(value, charset, destCharset);
        }

        return value;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * 根据名称获取uri中所带参数，如果参数为空，则使用传入的默认值
     */
    public String getParam(String name, String defaultValue) {
        String param = getParam(name);
        // Blank covers null, empty and whitespace-only values, all of which give defaultValue.
        return StringUtils.isBlank(param) ? defaultValue : param;
    }

    /**
     * 根据名称获取uri中所带参数并转换为Integer
     */
    public Integer getIntParam(String name, Integer defaultValue) {
        return StringConver.toInt(getParam(name), defaultValue);
    }

    /**
     * 根据名称获取uri中所带参数并转换为Long
     */
    public Long getLongParam(String name, Long defaultValue) {
        return StringConver.toLong(getParam(name), defaultValue);
    }

    /**
     * 根据名称获取uri中所带参数并转换为Double
     */
    public Double getDoubleParam(String name, Double defaultValue) {
        return StringConver.toDouble(getParam(name), defaultValue);
    }

    /**
     * 根据名称获取uri中所带参数并转换为Float
     */
    public Float getFloatParam(String name, Float defaultValue) {
        return StringConver.toFloat(getParam(name), defaultValue);
    }

    /**
     * 根据名称获取uri中所带布尔参数，只有传入true（不区分大小写）返回true，其他情况返回false。参数为空，则返回默认值
     */
    public boolean getBoolParam(String name, boolean defaultValue) {
        String param = getParam(name);
        if (StringUtils.isBlank(param)) {
            return defaultValue;
        } else {
            return Boolean.valueOf(param);
        }
    }


    /**
     * 根据名称获取uri中所带参数
     */
    public Object getObjParam(String name) {
        // Returns the raw stored object, so callers can reach the List of a repeated key or the
        // byte[] of an upload.
        return params.get(name);
    }

    protected void putParam(InterfaceHttpData data) {
        InterfaceHttpData.HttpDataType dataType = data.getHttpDataType();
        // Only attributes and file uploads are stored; any other part type is skipped silently.
        if (dataType == InterfaceHttpData.HttpDataType.Attribute) {
            Attribute attribute = (Attribute)data;
            try {
                putParam(attribute.getName(), attribute.getValue());
            } catch (IOException e) {
                log.error(e);
            }
        } else if (dataType == InterfaceHttpData.HttpDataType.FileUpload) {
            FileUpload fileUpload = (FileUpload)data;
            if (fileUpload.isCompleted()) { // 已经完成传送才可以得到
                try {
                    // An upload still in progress is skipped, and a read failure is logged, so the
                    // parameter is simply absent.
                    putParam(data.getName(), fileUpload.get());
                } catch (IOException e) {
                    log.error(e + "Get file param [" + data.getName() + "] error!");
                }
            }
        }
    }

    protected void putParams(QueryStringDecoder decoder) {
        if (null != decoder) {
            List<String> valueList;
            for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
                valueList = entry.getValue();
                if (null != valueList) {
                    // A one-element list collapses to its String, so ?a=1 stores "1" while
                    // ?a=1&a=2 keeps the list ["1","2"].
                    putParam(entry.getKey(), 1 == valueList.size() ? valueList.get(0) : valueList);
                }
            }
        }
    }

    protected void putParams(HttpPostRequestDecoder decoder) {
        if (null == decoder) {
            return;
        }
        for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
            putParam(data);
        }
    }

    protected void putParam(String key, Object value) {
        // A later put with the same key overwrites the earlier one, which is how body fields win
        // over query parameters.
        params.put(key, value);
    }
}
