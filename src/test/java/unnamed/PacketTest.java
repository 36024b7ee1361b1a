/*
 * Builds frames with Packet and EmptyPacket and parses them back. It checks header byte 42, the
 * length in bytes 4-5 that counts everything after the 6-byte header, the flag that marks extra
 * data, and the code 133 with a sub-code that parse throws for truncated or inconsistent frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The frame and packet rules the transport rests on.
 */
public class PacketTest {

	private static Packet roundTrip(byte[] extra) throws PacketException {
		byte[] frame = new Packet(19, 8, 0, 77L, extra, new byte[] { 1, 2, 3, 4, 5 }).toBytes();
		assertEquals(42, frame[0]);
		// The length field leaves out the 6-byte header, so a 20-byte frame holds 14.
		assertEquals(frame.length - 6, ByteUtil.readShort(frame, 4));
		return (Packet) Packet.parse(frame, 0, 0);
	}

	@Test
	public void roundTripWithAndWithoutExtraData() throws Exception {
		Packet p = roundTrip(new byte[0]);
		assertEquals(19, p.type);
		assertEquals(8, p.subtype);
		assertEquals(77L, p.timestamp);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, p.payload);
		p = roundTrip(new byte[] { 9, 9, 9 });
		// Non-empty extra data sets flags to 0x8000, and both the extra bytes and the payload
		// still come back intact.
		assertEquals(0x8000, p.flags);
		assertArrayEquals(new byte[] { 9, 9, 9 }, p.extraData);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, p.payload);
	}

	private static void refused(byte[] frame, int subCode) {
		try {
			Packet.parse(frame, 0, 0);
			fail();
		} catch (PacketException e) {
			assertEquals(133, e.code);
			assertEquals(subCode, e.subCode);
		}
	}

	@Test
	public void parseErrors() {
		byte[] frame = new Packet(4, 6, new byte[] { 1, 2, 3 }).toBytes();
		// Dropping the last byte, and then writing a length that disagrees with the frame, are
		// both refused with sub-code 0.
		refused(java.util.Arrays.copyOf(frame, frame.length - 1), 0);
		ByteUtil.writeShort(frame, 4, 9);
		refused(frame, 0);
		frame = new Packet(4, 6, 0, 0, new byte[] { 1 }, new byte[0]).toBytes();
		// The frame has 1 byte of extra data, and writing 5 at offset 16 must be refused with
		// sub-code 2, unlike the length errors above.
		ByteUtil.writeShort(frame, 16, 5);
		refused(frame, 2);
	}

	@Test
	public void emptyPacketIsAHeader() {
		byte[] frame = new EmptyPacket().toBytes();
		assertEquals(6, frame.length);
		assertEquals(42, frame[0]);
		assertEquals(5, frame[1]);
		assertEquals(0, ByteUtil.readShort(frame, 4));
	}
}
