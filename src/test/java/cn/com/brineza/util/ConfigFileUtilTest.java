/*
 * Checks that getJCEUser returns null, rather than throwing, when no configuration can be read.
 */
package cn.com.brineza.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConfigFileUtilTest {

	/** Run from a class folder there is no jar to read lib/config.xml from: no user name. */
	@Test
	void userNameIsNullWhereTheConfigCannotBeRead() {
		assertNull(ConfigFileUtil.getJCEUser());
	}
}
