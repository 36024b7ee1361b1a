package unnamed;

/**
 * Anything sent or received in a frame: kind is the frame's channel.
 */
public abstract class Message {
	private static int frameId;
	public int kind = 2;
	public byte[] data;

	public abstract byte[] toBytes();

	/**
	 * Frame sequence numbers.
	 */
	public static synchronized int nextId() {
		// Wraps within 16 bits: 65535 is followed by 0. The first call gives 1.
		frameId = (frameId + 1) & 0xFFFF;
		return frameId;
	}
}
