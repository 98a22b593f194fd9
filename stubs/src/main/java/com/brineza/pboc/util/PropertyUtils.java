// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.pboc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the stand-in's settings file hsm.properties from the class path. */
public class PropertyUtils {

	public static String getValue(String key) throws IOException {
		Properties props = new Properties();
		try (InputStream in = PropertyUtils.class.getResourceAsStream("/hsm.properties")) {
			if (in == null) {
				throw new IOException("hsm.properties not found on the class path");
			}
			props.load(in);
		}
		return props.getProperty(key);
	}
}
