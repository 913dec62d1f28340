/*
 * Stand-in for CSF's AbsTraceWrapper: takes the trace headers a tracer hands it.
 */
package com.ai.aif.csf.module.trace;

public abstract class AbsTraceWrapper {

    protected abstract void wrapper(String key, String value);
}
