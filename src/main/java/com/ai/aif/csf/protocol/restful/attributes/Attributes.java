/*
 * Holds one connection's settings in a thread-safe map keyed by string and reads them back as
 * String, int or boolean. Stored values are converted on read, and the caller's default is used
 * when there is no value. put is the only writer, and a null value deletes the key instead of
 * storing it. Each getter throws a RuntimeException when it finds no usable value and was given no
 * default.
 */
package com.ai.aif.csf.protocol.restful.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Attributes {
    
    private static transient Log LOGGER = LogFactory.getLog(Attributes.class);
    
    private final Map<String, Object> values;
    
    public Attributes() {
        // A ConcurrentHashMap cannot hold null values, which is why put turns a null value into a
        // removal.
        values = new ConcurrentHashMap<>(8);
    }
    
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
            return;
        }
        
        values.put(key, value);
    }
    
    public String getString(String key) {
        return getString(key, null);
    }
    
    public String getString(String key, String defaultValue) {
        Object rtn = values.get(key);
        if (rtn != null) {
            if (rtn instanceof String) {
                return (String) rtn;
            }
            else {
                // Values that are not strings are rendered with toString, so an Integer 8080
                // stored under port comes back as "8080".
                return rtn.toString();
            }
        }
        else {
            if (defaultValue != null) {
                return defaultValue;
            }
        }
        // Reached only when the key is absent and the default is null, so the one-argument
        // overload always throws for a missing key.
        throw new RuntimeException("not found:" + key);
    }
    
    public int getInt(String key) {
        return getInt(key, null);
    }
    
    public int getInt(String key, Integer defaultValue) {
        Object rtn = values.get(key);
        if (rtn != null) {
            if (rtn instanceof Integer) {
                return (Integer) rtn;
            }
            else if (rtn instanceof Number) {
                return ((Number) rtn).intValue();
            }
            else {
                try {
                    // A string such as "8080" parses to 8080. "80a" fails and is logged, then
                    // control falls through to the default or to the not-found exception.
                    return Integer.valueOf(rtn.toString());
                } catch (Throwable t) {
                    LOGGER.error("key:" + key + ",value:" + rtn + "cannt conver to integer,will use default value");
                    // use default value
                }
            }
        }
        if (defaultValue != null) {
            return defaultValue;
        }
        throw new RuntimeException("not found:" + key);
    }
    
    public boolean getBoolean(String key) {
        return getBoolean(key, null);
    }
    
    public boolean getBoolean(String key, Boolean defaultValue) {
        Object rtn = values.get(key);
        if (rtn != null) {
            if (rtn instanceof Boolean) {
                return (Boolean) rtn;
            }
            
            // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false
            // instead of throwing.
            return Boolean.valueOf(rtn.toString());
        }
        else {
            if (defaultValue != null) {
                return defaultValue;
            }
            
        }
        throw new RuntimeException("not found:" + key);
    }

    @Override
    public String toString() {
        return "Attributes [values=" + values + "]";
    }
    
}
