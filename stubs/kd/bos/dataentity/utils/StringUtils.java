/*
 * Stand-in for the platform class kd.bos.dataentity.utils.StringUtils: a null-safe blank check for strings.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

	private StringUtils() {
	}

	/** True when the text is null or empty after trimming. */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}
}
