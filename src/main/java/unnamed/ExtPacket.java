package unnamed;

/**
 * A type-21 packet wrapping a directory request. Its payload is a 10-byte little-endian header
 * (length of what follows, owner uid, request type, sequence) and the request data.
 */
public class ExtPacket extends Packet {
	public int sequence;
	public int owner;
	public int requestType;

	public ExtPacket(long timestamp, int subtype, int owner, int requestType,
			byte[] extraData, byte[] data) {
		super(21, subtype, 0, timestamp, extraData, data);
		this.owner = owner;
		this.requestType = requestType;
		this.data = data;
	}

	public byte[] toBytes() {
		ByteUtil out = new ByteUtil();
		// The length field counts the 8 header bytes after it (owner 4, type 2, sequence 2) plus
		// the data, so 5 bytes of data give 13.
		out.writeShort(8 + data.length, false);
		out.writeInt(owner, false);
		out.writeShort(requestType, false);
		out.writeShort(sequence, false);
		out.writeBytes(data);
		payload = out.toByteArray();
		return super.toBytes();
	}

	public static Message parse(byte[] stream, int offset, int length)
			throws PacketException {
		return read(stream, offset, false);
	}

	/**
	 * Checks every bound itself, since Packet.parse hands extended packets on unchecked.
	 */
	static ExtPacket read(byte[] stream, int offset, boolean reply)
			throws PacketException {
		// 26 bytes come before the data; the sequence is the last header field, at offset + 24.
		if (stream.length - offset < 26)
			throw new PacketException(133, 3);
		int size = ByteUtil.readShort(stream, offset + 4);
		// Size counts from offset + 6 and includes 20 header bytes, so size 20 means empty data.
		// Size 25 gives 5 data bytes ending at offset + 31.
		if (size < 20 || stream.length - offset - 6 < size)
			throw new PacketException(133, 4);
		byte[] data = new byte[size - 20];
		System.arraycopy(stream, offset + 26, data, 0, data.length);
		int subtype = ByteUtil.readShort(stream, offset + 8);
		long timestamp = ByteUtil.readLong(stream, offset + 12);
		int owner = ByteUtil.readInt(stream, offset + 18, false);
		int type = ByteUtil.readShort(stream, offset + 22, false);
		ExtPacket p = reply ? new ExtPacketV3(timestamp, subtype, owner, type, data)
				: new ExtPacket(timestamp, subtype, owner, type, new byte[0], data);
		// The constructors take no sequence, so it is filled in after building.
		p.sequence = ByteUtil.readShort(stream, offset + 24, false);
		return p;
	}
}
