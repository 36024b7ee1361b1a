package unnamed;

/**
 * Receives the text of the smile chosen in the smile picker.
 */
public interface SmileListener {
	/**
	 * Called after the picker has already returned to the previous screen.
	 */
	void onSmile(String text);
}
