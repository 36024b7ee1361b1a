/*
 * Keeps settings in a static table keyed by id and saves the whole table as record 1 of one record
 * store. The static initializer sets defaults and then reads the store over them, and each set
 * rewrites the entire record. Each entry is written as id, a type tag (0 int, 1 boolean, 2 UTF
 * string, 3 byte array) and its value, in the layout reload reads. Getters return 0, false or ""
 * when the id is absent or holds another type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Settings by int id, kept in one record store. Ids: 1 own uid, 2 server address, 4 extended
 * status table, 19/20 extended status title/text, 28 auto-reply text, 91 retry count, 92 extended
 * status, 141 smiles, 156 extended status flag, 158 ignore strangers, 166 polling reader, 175
 * auto-reply.
 */
public final class Preferences {
	private static final String STORE = "prefs";
	private static Hashtable values = new Hashtable();

	static {
		reload();
	}

	private static void setDefaults() {
		values.clear();
		values.put(new Integer(1), "");
		values.put(new Integer(2), "localhost:5190");
		values.put(new Integer(28), "I am away");
		values.put(new Integer(91), new Integer(3));
		values.put(new Integer(92), new Integer(-1));
		values.put(new Integer(141), Boolean.TRUE);
	}

	/**
	 * Reads the store again; what it lacks keeps its default.
	 */
	public static synchronized void reload() {
		// Defaults go in first so ids the record lacks keep them.
		setDefaults();
		// Any failure opening or reading is ignored, leaving the defaults plus whatever entries
		// were read before it.
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				// A new, empty store leaves only the defaults.
				if (rs.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					// The record starts with the number of entries that follow.
					for (int n = in.readInt(); n > 0; n--) {
						Integer id = new Integer(in.readInt());
						switch (in.readByte()) {
						case 0:
							values.put(id, new Integer(in.readInt()));
							break;
						case 1:
							values.put(id, new Boolean(in.readBoolean()));
							break;
						case 2:
							values.put(id, in.readUTF());
							break;
						// Any tag other than 0 to 2 is read as a length-prefixed byte array, as
						// set writes with tag 3.
						default:
							byte[] b = new byte[in.readInt()];
							in.readFully(b);
							values.put(id, b);
						}
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static synchronized void set(int id, Object value) {
		// A null value removes the id, so its getter falls back to 0, false or "".
		if (value == null)
			values.remove(new Integer(id));
		else
			values.put(new Integer(id), value);
		// Write failures are ignored; the in-memory value stays changed either way.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				Integer key = (Integer) e.nextElement();
				Object v = values.get(key);
				out.writeInt(key.intValue());
				if (v instanceof Integer) {
					out.writeByte(0);
					out.writeInt(((Integer) v).intValue());
				} else if (v instanceof Boolean) {
					out.writeByte(1);
					out.writeBoolean(((Boolean) v).booleanValue());
				} else if (v instanceof String) {
					out.writeByte(2);
					out.writeUTF((String) v);
				} else {
					out.writeByte(3);
					out.writeInt(((byte[]) v).length);
					out.write((byte[]) v);
				}
			}
			byte[] record = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which as the first record of a new store gets id 1;
			// later saves overwrite record 1.
			if (rs.getNumRecords() == 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static int getInt(int id) {
		Object v = values.get(new Integer(id));
		return v instanceof Integer ? ((Integer) v).intValue() : 0;
	}

	public static boolean getBoolean(int id) {
		return Boolean.TRUE.equals(values.get(new Integer(id)));
	}

	public static String getString(int id) {
		Object v = values.get(new Integer(id));
		return v instanceof String ? (String) v : "";
	}

	public static byte[] getBytes(int id) {
		// Null when the id is absent.
		return (byte[]) values.get(new Integer(id));
	}

	public static void setInt(int id, int value) {
		set(id, new Integer(value));
	}

	public static void setValue(int id, boolean value) {
		set(id, new Boolean(value));
	}

	public static void setString(int id, String value) {
		set(id, value);
	}

	public static void setBytes(int id, byte[] value) {
		set(id, value);
	}
}
