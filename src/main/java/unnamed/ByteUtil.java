/*
 * Provides static readers and writers for fixed-width integers in byte arrays, big-endian unless a
 * flag says otherwise. Also holds string, time and address helpers, random keys and a shared
 * request sequence. An instance wraps a ByteArrayOutputStream, and its write methods append fields
 * in call order. toByteArray returns everything written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Static readers and writers on byte arrays (big-endian unless told otherwise) and, as an
 * instance, a growing byte buffer.
 */
public final class ByteUtil {
	private static final Random random = new Random();
	/**
	 * Shared by all callers through nextSequence; the first id is 1.
	 */
	private static int sequence = 1;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public static void writeByte(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
	}

	public static void writeShort(byte[] data, int offset, int value) {
		// E.g. 0x1234 is stored as 0x12 then 0x34.
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	/**
	 * Writes the low 4 bytes of value.
	 */
	public static void writeLong(byte[] data, int offset, long value) {
		// Fills from the last byte back, shifting 8 bits each step, so 0x0102030405 stores 02 03
		// 04 05 and drops the higher bits.
		for (int i = 3; i >= 0; i--, value >>= 8)
			data[offset + i] = (byte) value;
	}

	public static int readByte(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	/**
	 * Unsigned 16-bit big-endian value.
	 */
	public static int readShort(byte[] data, int offset) {
		return readShort(data, offset, true);
	}

	public static int readShort(byte[] data, int offset, boolean bigEndian) {
		int a = data[offset] & 0xFF, b = data[offset + 1] & 0xFF;
		// Bytes 0x01 0x02 give 258 big-endian and 513 little-endian.
		return bigEndian ? (a << 8) | b : (b << 8) | a;
	}

	public static int readInt(byte[] data, int offset, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++)
			value |= (data[offset + i] & 0xFF) << (bigEndian ? 24 - 8 * i : 8 * i);
		return value;
	}

	/**
	 * Unsigned 32-bit big-endian value, the request id of a packet.
	 */
	public static long readLong(byte[] data, int offset) {
		// E.g. FF FF FF FF gives 4294967295 instead of -1.
		return readInt(data, offset, true) & 0xFFFFFFFFL;
	}

	public static int parseInt(String s, int defaultValue) {
		try {
			// Surrounding spaces are trimmed; a null or non-numeric string is caught and gives
			// defaultValue.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String[] split(String s, char c) {
		Vector parts = new Vector();
		if (s != null) {
			int start = 0, end;
			while ((end = s.indexOf(c, start)) != -1) {
				parts.addElement(s.substring(start, end));
				start = end + 1;
			}
			// The last piece is always added: "a..b" gives "a", "", "b"; "" gives one empty
			// string; null gives an empty array.
			parts.addElement(s.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Never negative.
	 */
	public static int randomInt() {
		// Clearing the sign bit keeps the value in 0 to 0x7FFFFFFF.
		return random.nextInt() & 0x7FFFFFFF;
	}

	/**
	 * Eight hex digits, upper case when asked.
	 */
	public static String randomKey(boolean upperCase) {
		// Setting bit 28 makes the value at least 0x10000000, so the hex string always has eight
		// digits.
		String key = Integer.toHexString(randomInt() | 0x10000000);
		return upperCase ? key.toUpperCase() : key;
	}

	/**
	 * Request ids of outgoing packets.
	 */
	public static synchronized long nextSequence() {
		// Synchronized so concurrent callers get distinct ids; past the int maximum the counter
		// wraps to negative values.
		return sequence++;
	}

	public static String getTime(boolean withDate) {
		return formatTime(System.currentTimeMillis(), withDate);
	}

	public static String formatTime(long time, boolean withDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		StringBuffer sb = new StringBuffer();
		if (withDate)
			sb.append(c.get(Calendar.DAY_OF_MONTH)).append('.').append(c.get(Calendar.MONTH) + 1).append(' ');
		int minute = c.get(Calendar.MINUTE);
		// Minutes are padded and hours are not, e.g. "9:05".
		return sb.append(c.get(Calendar.HOUR_OF_DAY)).append(minute < 10 ? ":0" : ":").append(minute).toString();
	}

	/**
	 * "a.b.c.d" to four bytes; anything else gives zeros.
	 */
	public static byte[] parseAddress(String address) {
		byte[] result = new byte[4];
		String[] parts = split(address, '.');
		// Only an input with exactly four parts fills the bytes; each part is parsed with 0 as the
		// fallback.
		for (int i = 0; parts.length == 4 && i < 4; i++)
			result[i] = (byte) parseInt(parts[i], 0);
		return result;
	}

	public final void writeByte(int value) {
		buffer.write(value);
	}

	public final void writeShort(int value, boolean bigEndian) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so value >> 8 writes the high
		// byte.
		buffer.write(bigEndian ? value >> 8 : value);
		buffer.write(bigEndian ? value : value >> 8);
	}

	public final void writeInt(int value, boolean bigEndian) {
		for (int i = 0; i < 4; i++)
			buffer.write(value >> (bigEndian ? 24 - 8 * i : 8 * i));
	}

	public final void writeBytes(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	/**
	 * A 2-byte length, then UTF-8.
	 */
	public final void writeString(String s, boolean bigEndian) {
		// The length counts UTF-8 bytes, not characters.
		byte[] data = Codec.toBytes(s);
		writeShort(data.length, bigEndian);
		writeBytes(data);
	}

	/**
	 * Tag, length, value, all big-endian; null is empty.
	 */
	public final void writeTlv(int tag, byte[] value) {
		if (value == null)
			value = new byte[0];
		// E.g. tag 5 with 3 value bytes writes 00 05 00 03 and then the 3 bytes.
		writeShort(tag, true);
		writeShort(value.length, true);
		writeBytes(value);
	}

	/**
	 * Tag, then little-endian length and a length-prefixed zero-ended string.
	 */
	public final void writeField(int tag, String s) {
		byte[] data = Codec.toBytes(s);
		writeShort(tag, true);
		// The outer length covers the inner length, the text and the zero (text + 3); the inner
		// length is the text plus its zero. "hi" gives 05 00 03 00 then h, i and 00.
		writeShort(data.length + 3, false);
		writeShort(data.length + 1, false);
		writeBytes(data);
		writeByte(0);
	}

	public final int length() {
		return buffer.size();
	}

	public final byte[] toByteArray() {
		return buffer.toByteArray();
	}
}
