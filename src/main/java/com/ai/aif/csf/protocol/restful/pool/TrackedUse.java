/*
 * Lets an object report when it was last used, as a long value.
 */
package com.ai.aif.csf.protocol.restful.pool;

public interface TrackedUse {

    long getLastUsed();
}
