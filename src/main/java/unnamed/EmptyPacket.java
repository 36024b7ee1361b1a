/*
 * Builds a six-byte frame with no payload: byte 42, kind 5, a fresh id from Message.nextId and a
 * zero length, reusing one header array.
 */
package unnamed;

/**
 * EmptyPacket is a packet of type 5 without payload.
 */
public final class EmptyPacket extends Message {
	private byte[] header = new byte[6];

	public EmptyPacket() {
		kind = 5;
		data = new byte[0];
	}

	public final byte[] toBytes() {
		ByteUtil.writeByte(header, 0, 42);
		ByteUtil.writeByte(header, 1, 5);
		ByteUtil.writeShort(header, 2, Message.nextId());

		ByteUtil.writeShort(header, 4, 0);

		return header;
	}
}
