/*
 * Finds the file a class was loaded from, through its code source, and reports that file's folder
 * and name.
 */
package cn.com.brineza.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * The jar file that holds a class: its folder and its name.
 */
public class JarUtil {

	private final File jarFile;

	public JarUtil(Class<?> clazz) {
		try {
			// Going through toURI turns escapes in the location, such as %20, back into plain
			// characters.
			jarFile = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getJarPath() {
		return jarFile.getParentFile().getAbsolutePath();
	}

	public String getJarName() {
		return jarFile.getName();
	}
}
