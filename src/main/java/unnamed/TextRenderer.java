package unnamed;

/**
 * Receives the pieces of a message split by SmileTable.drawWithSmiles.
 */
public interface TextRenderer {
	void draw(String text, byte effect, int effect2, int colors);

	/**
	 * text is the smile's source text, such as ":)".
	 */
	void drawSmile(SmileEntry smile, String text, int offsetX, int offsetY, int colors);
}
