/*
 * Stand-in for CSF's IXTraceModule: hands the current call's trace headers to a wrapper.
 */
package com.ai.aif.csf.module.trace;

public interface IXTraceModule {

    void wrapperTrace(AbsTraceWrapper wrapper);
}
