package unnamed;

/**
 * Packet is a protocol message with type, subtype, timestamp and payload.
 */
public class Packet extends Message {
	public int type;
	public int subtype;
	public int flags;
	public long timestamp;
	public byte[] extraData;
	public byte[] payload;

	private static final byte[] EMPTY_BYTES = new byte[0];

	public Packet(int type, int subtype, int flags, long timestamp,
			byte[] extraData, byte[] payload) {
		this.type = type;
		this.subtype = subtype;
		this.flags = flags;
		this.timestamp = timestamp;
		this.extraData = extraData;
		this.payload = payload;
	}

	/**
	 * Creates a packet with subtype, timestamp and payload.
	 */
	public Packet(int type, int subtype, long timestamp, byte[] payload) {
		this(type, subtype, 0, timestamp, new byte[0], payload);
	}

	/**
	 * Creates a packet with subtype and payload.
	 */
	public Packet(int type, int subtype, byte[] payload) {
		this(type, subtype, 0, 0, EMPTY_BYTES, payload);
	}

	/**
	 * Creates a packet with type and subtype only.
	 */
	public Packet(int type, int subtype) {
		this(type, subtype, 0, 0, EMPTY_BYTES, EMPTY_BYTES);
	}

	/**
	 * Returns this packet as raw bytes.
	 */
	public byte[] toBytes() {
		// The header is 16 bytes. When extraData is present, a 2-byte length prefix and its bytes
		// come before the payload. For example, 3 extra bytes and a 5-byte payload give
		// 16+2+3+5=26 bytes.
		byte[] result = new byte[16 + payload.length
				+ (extraData.length > 0 ? 2 + extraData.length : 0)];

		ByteUtil.writeByte(result, 0, 42);
		ByteUtil.writeByte(result, 1, 2);
		ByteUtil.writeShort(result, 2, Message.nextId());
		// The length field counts bytes after offset 6, so it is the total minus 6. In the example
		// above that is 20.
		ByteUtil.writeShort(result, 4, 10 + payload.length
				+ (extraData.length > 0 ? 2 + extraData.length : 0));
		ByteUtil.writeShort(result, 6, type);
		ByteUtil.writeShort(result, 8, subtype);
		// 0x8000 marks that an extraData section follows the timestamp. parse accepts only this
		// exact value.
		ByteUtil.writeShort(result, 10, extraData.length > 0 ? 0x8000 : 0);
		ByteUtil.writeLong(result, 12, timestamp);

		if (extraData.length > 0) {
			ByteUtil.writeShort(result, 16, extraData.length);
			System.arraycopy(extraData, 0, result, 18,
					extraData.length);
		}

		// the payload follows the extraData section
		System.arraycopy(payload, 0, result,
				16 + (extraData.length > 0 ? 2 + extraData.length : 0), payload.length);

		return result;
	}

	/**
	 * Extracts message object from given byte array.
	 *
	 * @param stream   raw bytes
	 * @param offset   offset of the message in stream
	 * @param length   passed on to the extended packet parsers
	 */
	public static Message parse(byte[] stream, int offset, int length)
			throws PacketException {
		int payloadSize;
		int type, subtype, flags;
		long timestamp;

		// The size counts from offset 6, and at least 10 bytes are needed for type, subtype, flags
		// and timestamp.
		if ((payloadSize = ByteUtil.readShort(stream, offset + 4)) < 10) {
			throw new PacketException(133, 0);
		}

		type = ByteUtil.readShort(stream, offset + 6);
		subtype = ByteUtil.readShort(stream, offset + 8);

		// reroute extended packets
		if (type == 21) {
			if (subtype == 2) {
				return ExtPacket.parse(stream, offset, length);
			} else if (subtype == 3) {
				return ExtPacketV3.parse(stream, offset, length);
			}
		}

		// The bounds check comes after the extended-packet reroute, so those parsers must check
		// bounds themselves.
		if (stream.length - offset - 6 < payloadSize) {
			throw new PacketException(133, 0);
		}

		byte[] extraData, payload;	// can both appear
		flags = ByteUtil.readShort(stream, offset + 10);
		timestamp = ByteUtil.readLong(stream, offset + 12);

		if (flags == 0x8000) {
			if (payloadSize < 12) {
				throw new PacketException(133, 1);
			}

			int exdataSize;

			// the actual "extraData" section is preceeded by a size field
			// the payload follows that section
			exdataSize = ByteUtil.readShort(stream, offset + 6 + 10);

			if (payloadSize < 12 + exdataSize) {
				throw new PacketException(133, 2);
			}
			// offset is 16 + 2 (exdatasize)
			extraData = new byte[exdataSize];
			System.arraycopy(stream, offset + 6 + 10 + 2,
					extraData, 0, exdataSize);

			// The payload is what remains after 10 header bytes, the 2-byte size and extraData.
			// For example, size 20 with 3 extra bytes leaves 5.
			payload = new byte[payloadSize - 10 - 2 - exdataSize];
			System.arraycopy(stream, offset + 6 + 10 + 2 + exdataSize,
					payload, 0, payloadSize - 10 - 2 - exdataSize);
		} else {
			extraData = new byte[0];

			payload = new byte[payloadSize - 10];
			System.arraycopy(stream, offset + 16, payload, 0,
					payloadSize - 10);
		}

		return new Packet(type, subtype, flags, timestamp, extraData, payload);
	}
}
