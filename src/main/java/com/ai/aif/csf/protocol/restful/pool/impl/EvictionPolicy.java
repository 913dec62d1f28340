package com.ai.aif.csf.protocol.restful.pool.impl;

import com.ai.aif.csf.protocol.restful.pool.PooledObject;

public interface EvictionPolicy<T> {

    boolean evict(EvictionConfig config, PooledObject<T> underTest, int idleCount);
}
