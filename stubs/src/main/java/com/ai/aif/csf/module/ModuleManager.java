/*
 * Stand-in for CSF's ModuleManager: the framework's modules by type. The boot registers @XBean
 * results; a plain tracer is there from the start.
 */
package com.ai.aif.csf.module;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.module.trace.IXTraceModule;
import com.ai.aif.csf.module.trace.PlainTraceModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {

    private static final Map<Class<?>, Object> MODULES = new ConcurrentHashMap<>();

    static {
        register(IXTraceModule.class, new PlainTraceModule());
    }

    public static void register(Class<?> type, Object module) {
        MODULES.put(type, module);
    }

    public static Object get(Class<?> type) throws CsfException {
        Object module = MODULES.get(type);
        if (module == null) {
            throw new CsfException(CsfError.MODULE_NOT_FOUND, type.getName());
        }
        return module;
    }
}
