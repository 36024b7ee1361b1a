package unnamed;

/**
 * The program's texts. They are kept hidden, so a text is shown by its id.
 */
public final class Text {

	/**
	 * Returns the id itself, so the id is the text shown.
	 */
	public static String lookup(String id) {
		return id;
	}
}
