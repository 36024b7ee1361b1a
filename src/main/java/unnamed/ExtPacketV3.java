package unnamed;

/**
 * A reply to an ExtPacket; payload is the data after the request header.
 */
public final class ExtPacketV3 extends ExtPacket {

	/**
	 * Replies carry no extra data.
	 */
	public ExtPacketV3(long timestamp, int subtype, int owner, int requestType, byte[] data) {
		super(timestamp, subtype, owner, requestType, new byte[0], data);
	}

	public static Message parse(byte[] stream, int offset, int length)
			throws PacketException {
		// A reply has the same layout as a request; only the class built differs.
		return read(stream, offset, true);
	}
}
