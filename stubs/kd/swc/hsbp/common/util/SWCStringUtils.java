/*
 * Stand-in for the platform class kd.swc.hsbp.common.util.SWCStringUtils: small string checks.
 */
package kd.swc.hsbp.common.util;

public class SWCStringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
