/*
 * Holds server settings as string key/value pairs: integer values are stored as text and parsed
 * back on read. The port is resolved from the server.port system property first, then the map's
 * port key, then 16060.
 */
package com.ai.aif.csf.protocol.restful.server.setting;

import com.ai.aif.csf.common.utils.StringUtils;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**  
 * 默认端口：16060
 */
public class Settings {
	
	/**
	 * Because every value is a string, a non-numeric entry is only caught when read, where
	 * Integer.parseInt throws NumberFormatException.
	 */
	private Map<String, String> setting = new HashMap<>();
	
	/**
	 * Returns the same instance unchanged, so it only lets calls be chained.
	 */
	public Settings netty(){
		return this;
	}
	
    public static Settings build() {
        return new Settings();
    }

	public void put(String key, String value) {
		setting.put(key, value);
	}
	
    public void put(String key, int value) {
        setting.put( key, String.valueOf( value ) );
    }

	public String getString(String key) {
		return setting.get(key);
	}

    public int getInt(String key) {
        // A missing key passes null to Integer.parseInt, which throws NumberFormatException
        // instead of returning a default.
        return Integer.parseInt( getString( key ) );
    }
	
	public int getInt(String key, int defaultValue) {
		String value = getString( key );
		// Missing and empty values both give the default, but a value like " " still reaches
		// parseInt and throws.
		if ( Strings.isNullOrEmpty( value ) ) {
            return defaultValue;
		}
		
		return Integer.parseInt( value );
	}

	public int port() {
        // For example, -Dserver.port=8080 gives 8080 whatever the map holds.
        String value = System.getProperty(Keys.Server.SERVER_PORT);
        if ( StringUtils.isBlank(value)) {
            return getInt(Keys.PORT, DefaultValue.Server.PORT);
        }
		
		return Integer.parseInt( value );
	}

	public static void valid(Settings settings) {
		if (settings == null) {
			throw new NullPointerException("Attributes==null");
		}

	}

	public interface Keys {
        String PORT = "port";

		interface Server {
           String SERVER_PORT = "server.port";
		}
	}
	
	public interface DefaultValue {
		interface Server {
            int PORT = 16060;
		}
	}
}
