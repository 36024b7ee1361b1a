package unnamed;

/**
 * Something shown in a chat: time, sender uid, type (1 text, 26 file) and whether it was sent by
 * this side.
 */
public class BaseEntry {
	public long time;
	public String senderUid;
	public int type;
	public Account account;
	public boolean outgoing;

	/**
	 * outgoing and account are set after construction.
	 */
	public BaseEntry(long time, String senderUid, int type) {
		this.time = time;
		this.senderUid = senderUid;
		this.type = type;
	}
}
