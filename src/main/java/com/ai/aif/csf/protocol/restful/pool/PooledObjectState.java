package com.ai.aif.csf.protocol.restful.pool;

/**
 * Order fixes ordinal(), so reordering changes any stored or compared ordinal. RETURNING is last.
 */
public enum PooledObjectState {

    /**
     * 工作队列中的空闲
     */

    IDLE,

    /**
     * Assigned to a client.
     */
    ALLOCATED,
    /**
     * In the eviction process (placed on the work queue)
     */
    EVICTION,
    /**
     * In the eviction process (placed on the work queue) and
     * due to be returned to the head of the queue
     *
     */
    EVICTION_RETURN_TO_HEAD,
    /**
     * In the validation process (placed on the work queue)
     */
    VALIDATION,
    /**
     * In the validation process (removed from the work queue)
     */
    VALIDATION_PREALLOCATED,
    /**
     * In the validation process (placed on the work queue) and due to
     * be returned to the head of the queue.
     */
    VALIDATION_RETURN_TO_HEAD,
    /**
     * Marked invalid.
     */
    INVALID,
    /**
     * Abandoned, awaiting invalidate.
     */
    ABANDONED,

    /**
     * 归还过程中的过渡状态，为状态转移链建立缓冲
     */
    RETURNING;
}
