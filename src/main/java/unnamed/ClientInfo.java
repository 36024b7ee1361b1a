package unnamed;

/**
 * A contact as the server list knows it: its item id and the item ids of its visible (A),
 * invisible (B) and ignore (C) entries, 0 when it is not on that list.
 */
public final class ClientInfo extends Account {
	public int itemId;
	public int cursorA;
	public int cursorB;
	public int cursorC;

	public ClientInfo(Session session, String uid, String nickname) {
		super(session, uid, nickname);
	}
}
