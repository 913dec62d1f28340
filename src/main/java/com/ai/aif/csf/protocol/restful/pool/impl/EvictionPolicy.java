/*
 * Extends the commons-pool2 EvictionPolicy and redeclares its evict method. That method decides,
 * from the eviction config, the pooled object under test and the idle count, whether to evict the
 * object.
 */
package com.ai.aif.csf.protocol.restful.pool.impl;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.EvictionConfig;

public interface EvictionPolicy<T> extends org.apache.commons.pool2.impl.EvictionPolicy<T> {

    boolean evict(EvictionConfig config, PooledObject<T> underTest, int idleCount);
}
