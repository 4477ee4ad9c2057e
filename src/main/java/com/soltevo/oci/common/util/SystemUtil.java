/*
 * Has no state: the property and the environment variable are read again on every call, so a
 * property set later is picked up.
 */
package com.soltevo.oci.common.util;

/**
 * Facts about the installation this code runs in.
 */
public class SystemUtil {

	/**
	 * The install folder: the onaro.home system property where set, else the ONARO_HOME
	 * environment variable (null when neither is set).
	 */
	public static String getOnaroHome() {
		return System.getProperty("onaro.home", System.getenv("ONARO_HOME"));
	}
}
