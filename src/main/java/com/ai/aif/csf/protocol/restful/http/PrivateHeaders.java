/*
 * Names the HTTP header keys and values that CSF clients and servers exchange, grouped by purpose.
 * BaseRestRequest compares client-type with CSF_VALUE to recognise CSF clients.
 */
package com.ai.aif.csf.protocol.restful.http;

public class PrivateHeaders {

    public interface RestService {
        String KEY = "serviceCode";
    }

    public interface Serialize {
        // restful 序列化类型
        String KEY = "serialize-type";

        String CONTENT_TYPE = "content-type";
    }

    public interface ClientType {

        String KEY = "client-type";

        String CSF_VALUE = "csf";

        String CSF_SERVICE_CODE = "servicecode";

        String CSF_VERSION = "csf_version";

        String CSF_ID = "csf_request_id";

        String X_REQUEST_ID = "x-request-id";
    }
}
