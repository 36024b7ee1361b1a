/*
 * Gives labels and 16x16 icons for the eight extended statuses; the icon sheet loads once on the
 * first getIcon call, and a failed load, or a missing icon, yields a blank 16x16 placeholder
 * instead.
 */
package unnamed;

/**
 * The extended statuses: labels and icons from /xstatus.png. Index -1 is "none".
 */
public final class OptionTable {
	private static SmileImage sheet;
	private static boolean loaded;

	public static int count() {
		return 8;
	}

	public static String getLabel(int index) {
		return index < 0 ? "xsnone" : "xs" + index;
	}

	public static synchronized SmileEntry getIcon(int index) {
		if (!loaded) {
			// Set before loading, so a failed load is not tried again.
			loaded = true;

			try {
				sheet = new SmileImage();
				sheet.load("/xstatus.png", 16, 16);
			} catch (Exception e) {
				sheet = null;
			}
		}

		SmileEntry icon = sheet != null && index < count() ? sheet.getSmile(index) : null;
		return icon != null ? icon : new ContentWrapper(null, 16, 16);
	}
}
