/*
 * Stand-in for the platform class kd.bos.print.core.ctrl.common.util.StringUtil: small string
 * checks.
 */
package kd.bos.print.core.ctrl.common.util;

public class StringUtil {

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}
}
