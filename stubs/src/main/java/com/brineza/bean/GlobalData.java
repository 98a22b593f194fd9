// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

import java.util.logging.Logger;

public class GlobalData {

	public static final Logger logger = Logger.getLogger("com.brineza");
}
