/*
 * Declares one method, use, that takes an object of type T to record its use.
 */
package com.ai.aif.csf.protocol.restful.pool;

public interface UsageTracking<T> {

    void use(T obj);
}
