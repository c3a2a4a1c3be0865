package com.tt365.maps;

/**
 * Text joining for addresses.
 */
final class IOUtils {

	/**
	 * Joins the non-empty parts with sep between them; null parts are left out.
	 */
	static String join(char sep, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			if (s == null || s.length() == 0) continue;
			if (sb.length() > 0) sb.append(sep);
			sb.append(s);
		}
		return sb.toString();
	}
}
