package unnamed;

/**
 * One history record: direction, sender, text and time.
 */
public final class HistoryEntry {
	public byte type;
	public String sender;
	public String text;
	/**
	 * Already formatted; drawn as is before the sender.
	 */
	public String time;
}
