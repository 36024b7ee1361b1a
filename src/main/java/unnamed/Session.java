package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The session with the chat server over a SocketTransport: signs on, runs the protocol tasks,
 * turns incoming packets into messages and presence, and keeps the contact list on the phone.
 * Packets of its own: sign-on (1/2), presence (3/11 online, 3/12 offline) and messages (4/6), each
 * starting with a uid; a message body is a text (1), a file header (2) or a file chunk (6).
 */
public final class Session extends ChatSource {
	private static final String STORE = "contacts";
	private final SocketTransport transport = new SocketTransport();
	private final Vector tasks = new Vector();
	/**
	 * Files being received, keyed by sender uid. A new header from the same sender replaces an
	 * unfinished file.
	 */
	private final Hashtable incomingFiles = new Hashtable();
	private Timer timer;
	/**
	 * Counts one-second timer runs; every 30th sends a keep-alive.
	 */
	private int ticks;

	public Session() {
		names = new String[] { Preferences.getString(1), Preferences.getString(1), "" };
		settings = AppContext.getInstance().settings;
		transport.session = this;
		load();
	}

	/**
	 * Connects to the server address preference and signs on; the server tells who is online
	 * again, and tasks that outlived a lost connection are sent again.
	 */
	public final synchronized void connect() {
		shutdown();
		try {
			transport.connect(Preferences.getString(2));
			ByteUtil signOn = new ByteUtil();
			signOn.writeString(getName(), true);
			// The sign-on packet carries the own name as a string.
			send(new Packet(1, 2, ByteUtil.nextSequence(), signOn.toByteArray()));
			timer = new Timer();
			// Runs every second after a one-second delay; each connect makes a new timer.
			timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, 1000L, 1000L);
			// Tasks that survived dispose are sent again. The lock keeps run and checkTasks out
			// while they are resent.
			synchronized (tasks) {
				for (int i = 0; i < tasks.size(); i++)
					((ProtocolTask) tasks.elementAt(i)).sendRequest();
			}
			AppContext.refreshList();
		} catch (PacketException e) {
			handleError(e);
		}
	}

	/**
	 * Closes the connection; tasks that cannot be sent again are cancelled.
	 */
	public final synchronized void dispose() {
		// Marked closed before the streams are closed.
		transport.closed = true;
		transport.closeStreams();
		if (timer != null)
			timer.cancel();
		timer = null;
		Vector cancelled = new Vector();
		synchronized (tasks) {
			// Back to front, so removing an element does not skip the next.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				ProtocolTask task = (ProtocolTask) tasks.elementAt(i);
				if (!task.canRetry()) {
					tasks.removeElementAt(i);
					cancelled.addElement(new Object[] { task, new Integer(1) });
				}
			}
		}
		// Events are delivered after the lock is released, so a task may call run from
		// handleEvent.
		end(cancelled);
	}

	public final void disconnect() {
		dispose();
		shutdown();
	}

	public final boolean isConnected() {
		return transport.isRunning();
	}

	/**
	 * The list changed: order the groups' contacts again.
	 */
	public final void reset() {
		for (int i = links.size() - 1; i >= 0; i--)
			((Link) links.elementAt(i)).setSortEnabled(true);
	}

	public final void send(Message msg) throws PacketException {
		transport.send(msg);
	}

	/**
	 * Sends the task's request; replies wait on the task list until its state is set.
	 */
	public final void run(ProtocolTask task) {
		task.session = this;
		try {
			// The task is listed before its request goes out, and both happen under the lock, so a
			// quick reply waits for the task to be in the list.
			synchronized (tasks) {
				tasks.addElement(task);
				task.sendRequest();
			}
		} catch (PacketException e) {
			// A failed send removes the task, tells it event 1, then reports the error.
			tasks.removeElement(task);
			task.handleEvent(1);
			handleError(e);
		}
	}

	/**
	 * Offers a packet (or, from the timer, none) to the tasks, oldest first, until one takes it,
	 * and ends the tasks that are complete, timed out or failed.
	 */
	private void checkTasks(Message msg) {
		Vector ended = new Vector();
		synchronized (tasks) {
			for (int i = 0; i < tasks.size();) {
				ProtocolTask task = (ProtocolTask) tasks.elementAt(i);
				Object event;
				try {
					// The first task that accepts takes the packet. The tasks after it are still
					// checked for completion and timeout.
					if (msg != null && task.onPacket(msg))
						msg = null;
					// Completion wins over a timeout.
					event = task.isComplete() ? new Integer(2) : task.isTimedOut() ? new Integer(3) : null;
				} catch (PacketException e) {
					// A failing task is ended and its error goes to handleError; it gets no
					// handleEvent.
					event = e;
				}
				if (event == null) {
					i++;
				} else {
					tasks.removeElementAt(i);
					ended.addElement(new Object[] { task, event });
				}
			}
		}
		end(ended);
	}

	/**
	 * Tells each ended task its event, outside the lock on the task list.
	 */
	private void end(Vector ended) {
		for (int i = 0; i < ended.size(); i++) {
			Object[] e = (Object[]) ended.elementAt(i);
			if (e[1] instanceof PacketException)
				handleError((PacketException) e[1]);
			else
				((ProtocolTask) e[0]).handleEvent(((Integer) e[1]).intValue());
		}
	}

	private void tick() {
		checkTasks(null);
		// About every 30 seconds, only while connected. A failed keep-alive is ignored.
		if (++ticks % 30 == 0 && isConnected()) {
			try {
				send(new EmptyPacket());
			} catch (PacketException e) {
			}
		}
	}

	private static String readString(byte[] data, int offset) {
		// A 2-byte length followed by that many bytes.
		return Codec.decodeString(data, offset + 2, ByteUtil.readShort(data, offset));
	}

	/**
	 * Called by the reader for every packet.
	 */
	public final void onMessage(Message msg) {
		Packet p = msg instanceof Packet ? (Packet) msg : null;
		if (p != null && p.type == 3) {
			String uid = readString(p.payload, 0);
			// Subtype 11 is online; any other subtype counts as offline.
			setItemState(uid, p.subtype == 11);
			// The state is always set, but only listed contacts get a chat line.
			if (findItem(uid) != null)
				ChatLog.addLine(this, uid, p.subtype == 11 ? "online" : "offline");
		} else if (p != null && p.type == 4 && p.subtype == 6) {
			String from = readString(p.payload, 0);
			// The body kind follows the uid. A 5-byte uid puts it at 7, and the text starts at 8.
			int offset = 2 + ByteUtil.readShort(p.payload, 0);
			long now = System.currentTimeMillis();
			switch (ByteUtil.readByte(p.payload, offset)) {
			case 1:
				handleMessage(new UpdateEvent(now, from, readString(p.payload, offset + 1)));
				break;
			case 2:
				incomingFiles.put(from, new StreamEntry(from, null, readString(p.payload, offset + 1), null, null, 0));
				break;
			case 6:
				StreamEntry file = (StreamEntry) incomingFiles.get(from);
				// The chunk is everything after the kind byte.
				int length = p.payload.length - offset - 1;
				// A chunk with no header before it is dropped.
				if (file == null)
					break;
				file.size += length;
				// a chunk shorter than a full one ends the file
				if (length < 2048) {
					incomingFiles.remove(from);
					file.time = now;
					handleMessage(file);
				}
				break;
			}
		}
		// Every packet, including those handled above, is also offered to the tasks.
		checkTasks(msg);
	}

	private void sendTo(String uid, byte[] body) throws PacketException {
		ByteUtil payload = new ByteUtil();
		payload.writeString(uid, true);
		payload.writeBytes(body);
		send(new Packet(4, 6, ByteUtil.nextSequence(), payload.toByteArray()));
	}

	public final void sendText(String uid, String text) throws PacketException {
		ByteUtil body = new ByteUtil();
		body.writeByte(1);
		body.writeString(text, true);
		sendTo(uid, body.toByteArray());
	}

	/**
	 * A packet naming the file and its size, then its chunks.
	 */
	public final void sendFile(StreamEntry file) throws PacketException, IOException {
		ByteUtil head = new ByteUtil();
		head.writeByte(2);
		head.writeString(file.fileName, true);
		head.writeInt(file.size, true);
		sendTo(file.account.uid, head.toByteArray());
		// Each chunk is its own packet, sent in order after the header.
		for (int i = 0; file.hasChunk(i); i++)
			sendTo(file.account.uid, file.readChunk(i));
	}

	public final void selectItem(String uid) {
		Account item = findItem(uid);
		// An unknown uid gets a new item before its view is shown.
		if (item == null)
			addItem(item = createItemFor(uid));
		item.getView().update();
	}

	/**
	 * A temporary item, not on the server list yet.
	 */
	public final Account createItem(String uid, String nickname) {
		ClientInfo item = new ClientInfo(this, uid, nickname);
		// Flag 8 marks the item as temporary.
		item.setFlag((byte) 8, true);
		return item;
	}

	public final void search(ResultListener callback, String[] args) {
		run(new HandshakeTask(callback, args));
	}

	public final void bindItem(Account item) {
		run(new ConnectionHandshake((ClientInfo) item, 1));
	}

	public final void unbindItem(Account item) {
		run(new ConnectionHandshake((ClientInfo) item, 2));
	}

	public final void renameItem(Account item, String name) {
		// The nickname changes locally before the request is sent.
		item.nickname = name;
		run(new ConnectionHandshake((ClientInfo) item, 3));
	}

	public final void linkItem(Account item, Link link) {
		// Moves the contact from its current group to link.
		run(new ConnectionHandshake((ClientInfo) item, (Target) item.getGroup(), (Target) link));
	}

	public final void attachLink(Link link) {
		run(new ConnectionHandshake((Target) link, 1));
	}

	public final void renameLink(Link link, String name) {
		link.name = name;
		// The local record is updated before the server request is sent.
		saveGroup((Target) link, false);
		run(new ConnectionHandshake((Target) link, 3));
	}

	public final SmileEntry getAdapter() {
		return SettingsScreen.getIcon();
	}

	public final int nextItemId() {
		// For a non-negative random value the id is 1..32767; 0x7FFE gives 0x7FFF.
		return ByteUtil.randomInt() % 0x7FFF + 1;
	}

	public final int getSessionId() {
		return ByteUtil.parseInt(getName(), 0);
	}

	public final void addClient(ClientInfo item) {
		addItem(item);
	}

	public final void removeClient(ClientInfo item) {
		item.setGroup(null);
		removeItem(item);
		saveContact(item, true);
	}

	public final void addTarget(Target target) {
		links.addElement(target);
		saveGroup(target, false);
	}

	public final void removeTarget(Target target) {
		links.removeElement(target);
		saveGroup(target, true);
	}

	private static void saveGroup(Target group, boolean remove) {
		ByteUtil record = new ByteUtil();
		// Record layout: the key "g" plus the id, then the name and the id, as load reads them.
		record.writeString("g" + group.id, true);
		record.writeString(group.name, true);
		record.writeInt(group.id, true);
		store("g" + group.id, remove ? null : record.toByteArray());
	}

	/**
	 * Replaces the record that starts with key (a UTF string), adds it, or with null deletes it.
	 */
	static synchronized void store(String key, byte[] record) {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			int id = -1;
			// The first record whose leading string equals key. Record ids start at 1, so a
			// positive id means found, and later duplicates are left alone.
			while (id < 0 && e.hasNextElement()) {
				int next = e.nextRecordId();
				if (key.equals(new DataInputStream(new ByteArrayInputStream(rs.getRecord(next))).readUTF()))
					id = next;
			}
			// Deleting a key that is not stored does nothing.
			if (id > 0 && record == null)
				rs.deleteRecord(id);
			else if (id > 0)
				rs.setRecord(id, record, 0, record.length);
			else if (record != null)
				rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the saved groups, then the saved contacts into them.
	 */
	private void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// Two passes, so every group exists before contacts look theirs up with findLink.
			for (int pass = 0; pass < 2; pass++) {
				RecordEnumeration e = rs.enumerateRecords(null, null, false);
				while (e.hasNextElement()) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
					String key = in.readUTF();
					if (pass == 0 && key.charAt(0) == 'g') {
						String name = in.readUTF();
						links.addElement(new Target(name, in.readInt()));
					} else if (pass == 1 && key.charAt(0) == 'c') {
						// Contact layout: the key "c" plus the uid, then nickname, group id, the
						// four ids and flag 2, in this order.
						ClientInfo item = new ClientInfo(this, key.substring(1), in.readUTF());
						Link group = findLink(in.readInt());
						item.itemId = in.readInt();
						item.visibleId = in.readInt();
						item.invisibleId = in.readInt();
						item.ignoreId = in.readInt();
						item.setFlag((byte) 2, in.readBoolean());
						item.setGroup(group);
						items.addElement(item);
					}
				}
			}
			// A record that cannot be read ends loading; what was read before it stays.
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
