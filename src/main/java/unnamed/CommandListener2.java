package unnamed;

/**
 * Gets the id of the item chosen on a BaseForm.
 */
public interface CommandListener2 {

	/**
	 * id is the id given to addItem, not the row index.
	 */
	public abstract void handleCommand(BaseForm form, int id);
}
