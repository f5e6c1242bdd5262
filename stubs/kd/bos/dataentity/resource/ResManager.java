/*
 * Stand-in for the platform class kd.bos.dataentity.resource.ResManager: looks up translated texts.
 * Here the given text is the translation; only its {0}, {1}... placeholders are filled in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	/**
	 * Returns text with each literal {i} replaced by String.valueOf(args[i]). Unlike MessageFormat,
	 * single quotes are kept and {i} without a matching argument stays as it is.
	 */
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '{') {
				int close = text.indexOf('}', i + 1);
				if (close > i + 1 && isDigits(text, i + 1, close)) {
					String digits = text.substring(i + 1, close);
					int index = digits.length() > 9 ? -1 : Integer.parseInt(digits);
					if (index >= 0 && index < args.length) {
						out.append(String.valueOf(args[index]));
						i = close + 1;
						continue;
					}
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static boolean isDigits(String s, int from, int to) {
		for (int i = from; i < to; i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
