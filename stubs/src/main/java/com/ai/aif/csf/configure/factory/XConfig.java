/*
 * Stand-in for CSF's XConfig: hands out one instance of each config class.
 */
package com.ai.aif.csf.configure.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XConfig {

    private static final Map<Class<?>, Object> CONFIGS = new ConcurrentHashMap<>();

    public static <T> T get(Class<T> cfgClass) {
        return cfgClass.cast(CONFIGS.computeIfAbsent(cfgClass, type -> {
            try {
                return type.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a config class: " + type, e);
            }
        }));
    }
}
