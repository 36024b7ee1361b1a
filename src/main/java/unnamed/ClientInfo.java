package unnamed;

/**
 * A contact as the server list knows it: its item id and the item ids of its visible,
 * invisible and ignore entries, 0 when it is not on that list.
 */
public final class ClientInfo extends Account {
	public int itemId;
	public int visibleId;
	public int invisibleId;
	public int ignoreId;

	public ClientInfo(Session session, String uid, String nickname) {
		// The list ids start at 0, so a new contact is on none of the lists.
		super(session, uid, nickname);
	}
}
