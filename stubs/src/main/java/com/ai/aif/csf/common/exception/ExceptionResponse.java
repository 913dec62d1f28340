/*
 * Stand-in for CSF's ExceptionResponse: the result map a failed call answers with.
 */
package com.ai.aif.csf.common.exception;

import java.util.HashMap;
import java.util.Map;

public class ExceptionResponse {

    public static Map constructExceptionResponse(CsfException e, String serviceCode, String requestId) {
        Map<String, Object> response = new HashMap<>();
        response.put("resultCode", e.getError().name());
        response.put("exceptionMessage", e.getMessage());
        response.put("serviceCode", serviceCode);
        response.put("requestId", requestId);
        return response;
    }
}
