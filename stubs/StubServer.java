import java.io.*;
import java.net.*;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the chat server, for trying and testing the client on this machine: reads frames
 * (42, channel, sequence, length, body), signs on any uid without a password, tells everyone who
 * is online and offline, relays messages between signed-on uids, keeps a contact-list item store
 * per uid in memory and answers user searches over the directory in stubs/users.txt. Keep-alives
 * are ignored. Listens on 127.0.0.1 only.
 */
@SuppressWarnings("unchecked")
public class StubServer {
	private ServerSocket server;
	private Vector users = new Vector();        // String[] uid;nick;first;last;email;city;age;gender;auth
	private Hashtable online = new Hashtable(); // uid -> Conn
	private Hashtable lists = new Hashtable();  // uid -> Vector of Item
	private Vector conns = new Vector();

	public StubServer(int port, String usersFile) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile), "UTF-8"));
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			String[] f = line.split(";", -1);
			if (f.length >= 9) users.addElement(f);
		}
		r.close();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Conn c = new Conn(server.accept());
						conns.addElement(c);
						Thread ct = new Thread(c);
						ct.setDaemon(true);
						ct.start();
					}
				} catch (IOException e) {
					// server socket closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		Vector v = (Vector) conns.clone();
		for (int i = 0; i < v.size(); i++) ((Conn) v.elementAt(i)).close();
	}

	public synchronized boolean isOnline(String uid) {
		return online.containsKey(uid);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5190;
		StubServer s = new StubServer(port, args.length > 1 ? args[1] : "stubs/users.txt");
		s.start();
		System.out.println("stub server on 127.0.0.1:" + s.getPort());
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}
	}

	// ---- sign-on and presence

	private synchronized void signOn(Conn c, String uid) {
		Conn old = (Conn) online.get(uid);
		if (old != null) {
			dropped(old);
			old.close();
		}
		c.uid = uid;
		System.out.println("signed on: " + uid);
		for (Enumeration e = online.elements(); e.hasMoreElements();) {
			Conn o = (Conn) e.nextElement();
			o.send(3, 11, 0, str(uid));
			c.send(3, 11, 0, str(o.uid));
		}
		online.put(uid, c);
	}

	private synchronized void dropped(Conn c) {
		if (c.uid == null || online.get(c.uid) != c) return;
		online.remove(c.uid);
		System.out.println("signed off: " + c.uid);
		for (Enumeration e = online.elements(); e.hasMoreElements();)
			((Conn) e.nextElement()).send(3, 12, 0, str(c.uid));
	}

	private void handle(Conn c, int type, int sub, long req, byte[] p) throws IOException {
		if (type == 1 && sub == 2) {
			if (c.uid == null) signOn(c, readStr(new DataInputStream(new ByteArrayInputStream(p))));
			return;
		}
		if (c.uid == null) return;
		if (type == 4 && sub == 6) {
			int n = 2 + (((p[0] & 0xff) << 8) | (p[1] & 0xff));
			String to = new String(p, 2, n - 2, "UTF-8");
			Conn o;
			synchronized (this) {
				o = (Conn) online.get(to);
			}
			if (o == null) return;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(str(c.uid));
			b.write(p, n, p.length - n);
			o.send(4, 6, 0, b.toByteArray());
		} else if (type == 19 && sub >= 8 && sub <= 10) {
			int res = contact(c.uid, sub, new Item(p));
			c.send(19, 14, req, new byte[] {(byte) (res >> 8), (byte) res});
		} else if (type == 21 && sub == 2) {
			search(c, req, p);
		}
	}

	// ---- contact list

	static class Item {
		String name;
		int group, id, type;
		byte[] attrs;

		Item(byte[] p) throws IOException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
			name = readStr(in);
			group = in.readUnsignedShort();
			id = in.readUnsignedShort();
			type = in.readUnsignedShort();
			int len = Math.min(in.readUnsignedShort(), in.available());
			attrs = new byte[len];
			in.readFully(attrs);
		}

		boolean hasTag(int tag) {
			int i = 0;
			while (i + 4 <= attrs.length) {
				if ((((attrs[i] & 0xff) << 8) | (attrs[i + 1] & 0xff)) == tag) return true;
				i += 4 + (((attrs[i + 2] & 0xff) << 8) | (attrs[i + 3] & 0xff));
			}
			return false;
		}

		boolean sameKey(Item o) {
			return group == o.group && id == o.id && type == o.type;
		}
	}

	private synchronized int contact(String owner, int sub, Item it) {
		Vector v = (Vector) lists.get(owner);
		if (v == null) {
			v = new Vector();
			lists.put(owner, v);
		}
		if (sub == 8) {
			for (int i = 0; i < v.size(); i++) {
				Item o = (Item) v.elementAt(i);
				if (o.group == it.group && o.type == it.type && it.name.length() > 0 && it.name.equals(o.name)) return 3;
			}
			String[] u = user(it.name);
			if (u != null && "1".equals(u[8]) && !it.hasTag(102)) return 14;
			v.addElement(it);
			return 0;
		}
		for (int i = 0; i < v.size(); i++) {
			if (((Item) v.elementAt(i)).sameKey(it)) {
				if (sub == 9) v.setElementAt(it, i);
				else v.removeElementAt(i);
				return 0;
			}
		}
		if (sub == 10) return 2;
		v.addElement(it);
		return 0;
	}

	private String[] user(String uid) {
		for (int i = 0; i < users.size(); i++) {
			String[] u = (String[]) users.elementAt(i);
			if (u[0].equals(uid)) return u;
		}
		return null;
	}

	// ---- user search (little-endian inside)

	private void search(Conn c, long req, byte[] p) throws IOException {
		if (p.length < 12) return;
		int owner = le(p, 2, 4);
		int seq = le(p, 8, 2);
		Vector crit = new Vector(); // Object[] {Integer tag, value}
		int i = 12;
		while (i + 4 <= p.length) {
			int tag = le(p, i, 2);
			int n = le(p, i + 2, 2);
			int v = i + 4;
			i = v + n;
			if (i > p.length) break;
			Integer t = Integer.valueOf(tag);
			if (tag == 0x136) {
				crit.addElement(new Object[] {t, new int[] {le(p, v, 4)}});
			} else if (tag == 0x168) {
				if (le(p, v, 4) != 0) crit.addElement(new Object[] {t, new int[] {le(p, v, 2), le(p, v + 2, 2)}});
			} else if (tag == 0x17C || tag == 0x230) {
				if (n >= 1 && p[v] != 0) crit.addElement(new Object[] {t, Integer.valueOf(p[v] & 0xff)});
			} else if (tag == 0x154 || tag == 0x140 || tag == 0x14A || tag == 0x15E || tag == 0x190 || tag == 0x226) {
				if (n < 2) continue;
				int sl = Math.min(le(p, v, 2), n - 2);
				if (sl > 0 && p[v + 2 + sl - 1] == 0) sl--;
				if (sl > 0) crit.addElement(new Object[] {t, new String(p, v + 2, sl, "UTF-8").toLowerCase()});
			}
		}
		Vector found = new Vector();
		for (int u = 0; u < users.size(); u++) {
			String[] f = (String[]) users.elementAt(u);
			if (matches(f, crit)) found.addElement(f);
		}
		if (found.size() == 0) {
			c.send(21, 3, req, reply(owner, seq, new byte[] {(byte) 0xAE, 1, 0x32}));
			return;
		}
		for (int u = 0; u < found.size(); u++) {
			String[] f = (String[]) found.elementAt(u);
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			writeLe(r, Integer.parseInt(f[0]), 4);
			for (int k = 1; k <= 5; k++) {
				if (k == 4) continue; // email is not in the record
				byte[] s = f[k].getBytes("UTF-8");
				writeLe(r, s.length, 2);
				r.write(s);
			}
			r.write(0);
			writeLe(r, Integer.parseInt(f[6]), 2);
			r.write(Integer.parseInt(f[7]));
			writeLe(r, 0, 2);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(u == found.size() - 1 ? 0xAE : 0xA4);
			b.write(1);
			b.write(0x0A);
			writeLe(b, r.size(), 2);
			r.writeTo(b);
			c.send(21, 3, req, reply(owner, seq, b.toByteArray()));
		}
	}

	private boolean matches(String[] f, Vector crit) {
		for (int i = 0; i < crit.size(); i++) {
			Object[] cr = (Object[]) crit.elementAt(i);
			int tag = ((Integer) cr[0]).intValue();
			Object v = cr[1];
			boolean ok;
			if (tag == 0x136) ok = f[0].equals(String.valueOf(((int[]) v)[0]));
			else if (tag == 0x168) {
				int age = Integer.parseInt(f[6]);
				ok = age >= ((int[]) v)[0] && age <= ((int[]) v)[1];
			} else if (tag == 0x17C) ok = f[7].equals(v.toString());
			else if (tag == 0x230) ok = !v.equals(Integer.valueOf(1)) || isOnline(f[0]);
			else if (tag == 0x226) {
				ok = false;
				for (int k = 1; k <= 5; k++) if (f[k].toLowerCase().indexOf((String) v) >= 0) ok = true;
			} else {
				int col = tag == 0x154 ? 1 : tag == 0x140 ? 2 : tag == 0x14A ? 3 : tag == 0x15E ? 4 : 5;
				ok = f[col].toLowerCase().equals(v);
			}
			if (!ok) return false;
		}
		return true;
	}

	private static byte[] reply(int owner, int seq, byte[] rec) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeLe(b, 8 + rec.length, 2);
		writeLe(b, owner, 4);
		writeLe(b, 0x07DA, 2);
		writeLe(b, seq, 2);
		b.write(rec, 0, rec.length);
		return b.toByteArray();
	}

	// ---- helpers

	private static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) v = (v << 8) | (off + i < b.length ? b[off + i] & 0xff : 0);
		return v;
	}

	private static void writeLe(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++) b.write(v >> (8 * i));
	}

	static String readStr(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	static byte[] str(String s) {
		try {
			byte[] b = s.getBytes("UTF-8");
			byte[] r = new byte[b.length + 2];
			r[0] = (byte) (b.length >> 8);
			r[1] = (byte) b.length;
			System.arraycopy(b, 0, r, 2, b.length);
			return r;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- one client connection

	class Conn implements Runnable {
		Socket s;
		DataOutputStream out;
		String uid;
		int seq;

		Conn(Socket s) throws IOException {
			this.s = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (true) {
					if (in.readUnsignedByte() != 42) break;
					int channel = in.readUnsignedByte();
					in.readUnsignedShort();
					byte[] body = new byte[in.readUnsignedShort()];
					in.readFully(body);
					if (channel != 2 || body.length < 10) continue;
					DataInputStream p = new DataInputStream(new ByteArrayInputStream(body));
					int type = p.readUnsignedShort();
					int sub = p.readUnsignedShort();
					int flags = p.readUnsignedShort();
					long req = p.readInt() & 0xffffffffL;
					if (flags == 0x8000) p.skipBytes(p.readUnsignedShort());
					byte[] payload = new byte[p.available()];
					p.readFully(payload);
					try {
						handle(this, type, sub, req, payload);
					} catch (Exception e) {
						// malformed packet: ignore it
					}
				}
			} catch (Exception e) {
				// EOF, error or a bad frame: drop the connection
			}
			dropped(this);
			close();
		}

		synchronized void send(int type, int sub, long req, byte[] payload) {
			try {
				out.writeByte(42);
				out.writeByte(2);
				out.writeShort(seq++);
				out.writeShort(10 + payload.length);
				out.writeShort(type);
				out.writeShort(sub);
				out.writeShort(0);
				out.writeInt((int) req);
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			conns.removeElement(this);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
