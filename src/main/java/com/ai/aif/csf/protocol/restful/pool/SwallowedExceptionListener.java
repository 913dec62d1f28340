/*
 * Declares one callback, onSwallowException, which is handed an Exception to observe.
 */
package com.ai.aif.csf.protocol.restful.pool;

public interface SwallowedExceptionListener {

    void onSwallowException(Exception e);
}
