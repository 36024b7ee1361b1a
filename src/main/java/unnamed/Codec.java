package unnamed;

/**
 * Text conversions: UTF-8, case folding for search and sorting.
 */
public final class Codec {

	public static int compare(String a, String b) {
		return normalize(a).compareTo(normalize(b));
	}

	/**
	 * Lower case, for case-insensitive search; null gives "".
	 */
	public static String normalize(String s) {
		// This only lower-cases, so compare orders case-insensitively and treats null as "".
		return s == null ? "" : s.toLowerCase();
	}

	public static String fromBytes(byte[] data) {
		return decodeString(data, 0, data.length);
	}

	public static String decodeString(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (Exception e) {
			// The platform default encoding is used when UTF-8 is not supported.
			return new String(data, offset, length);
		}
	}

	public static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			// The platform default encoding is used when UTF-8 is not supported.
			return s.getBytes();
		}
	}

	/**
	 * The smile list ships as plain text, so it passes through.
	 */
	public static String decode(String s) {
		return s;
	}
}
