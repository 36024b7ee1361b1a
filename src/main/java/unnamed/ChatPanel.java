package unnamed;

/**
 * A row of the contact list: a contact or a group.
 */
public abstract class ChatPanel {

	/**
	 * Lower orders are shown first.
	 */
	public abstract int getSortOrder();

	public abstract String getSortKey();

	/**
	 * The chat panel, for contacts.
	 */
	public PanelBase getView() {
		// A group has no chat, so the default is null; Account overrides it.
		return null;
	}
}
