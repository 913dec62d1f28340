/*
 * Stand-in for CSF's tracer: a plain one that hands one new trace id header to the wrapper.
 */
package com.ai.aif.csf.module.trace;

import java.util.UUID;

public class PlainTraceModule implements IXTraceModule {

    private static final String TRACE_ID = "csf-trace-id";

    @Override
    public void wrapperTrace(AbsTraceWrapper wrapper) {
        wrapper.wrapper(TRACE_ID, UUID.randomUUID().toString().replace("-", ""));
    }
}
