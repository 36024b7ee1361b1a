/*
 * Adds message text to a BaseEntry built from time, sender uid and 1.
 */
package unnamed;

/**
 * A text message.
 */
public final class UpdateEvent extends BaseEntry {
	public String text;

	public UpdateEvent(long time, String senderUid, String text) {
		super(time, senderUid, 1);
		this.text = text;
	}
}
