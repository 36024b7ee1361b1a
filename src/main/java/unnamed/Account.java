/*
 * Holds one contact's state (online flag, bit flags, unread count, group) together with its chat
 * screen. The chat panel is built lazily on first use. addMessage renders each sent or received
 * entry into that panel, appends it to HistoryStore and counts unread incoming ones. The chat
 * menu's Write and Send file items open a shared TextBox. commandAction then reads the fileInput
 * and input fields to send either text or a file URL, so handleCommand case 0 or 2 must run before
 * commandAction or onSmile use input. Sending goes through the session, and the entry is shown
 * only when the send call returns without a PacketException.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A contact and its chat. id is the uid's number; flags: 2 awaiting authorisation, 8 not on the
 * server list yet, 16 away auto-reply pending.
 */
public abstract class Account extends ChatPanel
  implements CommandListener, CommandListener2, SmileListener {
	public Session session;
	public String uid;
	public String nickname;
	/**
	 * Set from the uid in the constructor; ByteUtil.parseInt gives 0 when the uid is null or not a
	 * number.
	 */
	public int id;
	public int groupId;
	/**
	 * Bitmask of the flag values named in the class comment, changed only through setFlag.
	 */
	private byte flags;
	private boolean online;
	/**
	 * Raised by addMessage for incoming entries while the chat is not on screen, and reset to 0 by
	 * getView.
	 */
	private int messageCount;
	private Link group;
	private PanelBase view;
	private TextBox input;
	/**
	 * Set by handleCommand; it tells commandAction whether the box text is a message or a file
	 * URL.
	 */
	private boolean fileInput;
	private final Command sendCommand = new Command(Text.lookup("Send"), Command.OK, 1);
	private final Command smileCommand = new Command(Text.lookup("Smile"), Command.ITEM, 2);
	private final Command cancelCommand = new Command(Text.lookup("Cancel"), Command.BACK, 3);

	public Account(Session session, String uid, String nickname) {
		this.session = session;
		this.uid = uid;
		this.nickname = nickname;
		id = ByteUtil.parseInt(uid, 0);
	}

	/**
	 * Online contacts first.
	 */
	public final int getSortOrder() {
		// An online contact gets 0 and sorts before offline contacts, which get 1.
		return online ? 0 : 1;
	}

	public final String getSortKey() {
		return nickname;
	}

	public final void setState(boolean state) {
		online = state;
	}

	public final void clearState() {
		online = false;
	}

	public final boolean isActive() {
		return online;
	}

	public final void setFlag(byte flag, boolean on) {
		// Sets or clears only the given bits, e.g. flags 2 with setFlag(16, true) becomes 18, and
		// setFlag(2, false) then leaves 16.
		flags = (byte) (on ? flags | flag : flags & ~flag);
	}

	public final boolean hasFlag(byte flag) {
		return (flags & flag) != 0;
	}

	public final boolean isContact() {
		// Flag 8 marks a contact not yet on the server list, so such an entry is not a contact.
		return !hasFlag((byte) 8);
	}

	/**
	 * Messages not read yet.
	 */
	public final int getMessageCount() {
		return messageCount;
	}

	public final Link getGroup() {
		return group;
	}

	/**
	 * Moves the contact to another group; null takes it out of its group.
	 */
	public final void setGroup(Link link) {
		// Leaves the old group's children and members before joining the new one, so the contact
		// never sits in two groups; passing the current group removes it and adds it again.
		if (group != null) {
			group.removeChild(this);
			group.members.removeElement(this);
		}
		group = link;
		// groupId 0 stands for no group.
		groupId = link == null ? 0 : link.id;
		if (link != null) {
			link.members.addElement(this);
			link.addChild(this);
		}
	}

	/**
	 * Opening the chat clears the unread count.
	 */
	public final PanelBase getView() {
		// Opening the chat counts as reading, so the count is cleared before the panel is
		// returned.
		messageCount = 0;
		return getPanel();
	}

	private PanelBase getPanel() {
		// Built once and reused; the title is the nickname at that time, and menu ids 0 to 3 map
		// to the cases in handleCommand.
		if (view == null) {
			view = new PanelBase(nickname);
			view.setFlags(8);
			BaseForm menu = new BaseForm(4);
			menu.addItem("Write", 0);
			menu.addItem("History", 1);
			menu.addItem("Send file", 2);
			menu.addItem("Close", 3);
			menu.listener = this;
			view.addForm(menu, Command.SCREEN, 1);
		}
		return view;
	}

	/**
	 * Shows the entry in the chat and appends it to the history.
	 */
	public final void addMessage(BaseEntry entry) {
		// Only UpdateEvent carries text; any other entry is cast to StreamEntry and shown as name
		// and size, e.g. "a.jpg (2048 bytes)".
		String text = entry instanceof UpdateEvent ? ((UpdateEvent) entry).text
				: ((StreamEntry) entry).fileName + " (" + ((StreamEntry) entry).size + " bytes)";
		PanelBase panel = getPanel();
		// The post-increment reserves one line number, shared by the header, the text and the
		// separator.
		int line = panel.lineCount++;
		panel.beginUpdate();
		// The header names this side for outgoing entries and the contact otherwise, with time
		// without date, e.g. "Bob (9:05)".
		panel.addText((entry.outgoing ? session.getName() : nickname)
				+ " (" + ByteUtil.formatTime(entry.time, false) + ")\n", (byte) (entry.outgoing ? 20 : 21), 0, line);
		panel.addText(text, (byte) 22, 0, line);
		panel.addSeparator(line);
		panel.endUpdate();
		// The history records outgoing entries as 1 and incoming as 0.
		HistoryStore.appendRecord(this, text, (byte) (entry.outgoing ? 1 : 0), entry.senderUid, entry.time);
		// Outgoing entries and entries arriving while this chat is on screen are never counted as
		// unread.
		if (!entry.outgoing && AppContext.current() != panel)
			messageCount++;
	}

	/**
	 * Sends a text; an auto-reply clears the pending flag 16.
	 */
	public final void sendMessage(String text, boolean autoReply) {
		// Sending the away auto-reply clears the pending flag 16 even when the send then fails.
		if (autoReply)
			setFlag((byte) 16, false);
		UpdateEvent entry = new UpdateEvent(System.currentTimeMillis(), session.getName(), text);
		entry.outgoing = true;
		entry.account = this;
		try {
			session.sendText(uid, text);
			// Runs only when sendText returned normally; a PacketException skips it, so a failed
			// text is neither shown nor stored.
			addMessage(entry);
		} catch (PacketException e) {
			session.handleError(e);
		}
	}

	/**
	 * Sends the file at a JSR-75 URL.
	 */
	public final void sendFile(String url) {
		try {
			// Opened read-only; the size is cast to int for the StreamEntry.
			FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
			StreamEntry entry = new StreamEntry(session.getName(), this, file.getName(),
					"application/octet-stream", file.openInputStream(), (int) file.fileSize());
			entry.outgoing = true;
			entry.time = System.currentTimeMillis();
			session.sendFile(entry);
			entry.stream.close();
			file.close();
			addMessage(entry);
		} catch (PacketException e) {
			session.handleError(e);
		} catch (Exception e) {
			// Any failure other than a PacketException, such as a bad URL, only shows an alert.
			AppContext.alert("cannot open file");
		}
	}

	// the chat menu
	public final void handleCommand(BaseForm form, int id) {
		// Ids match getPanel's menu: 0 Write, 1 History, 2 Send file, anything else Close.
		switch (id) {
		case 0:
		case 2:
			fileInput = id == 2;
			// Both modes share one box of at most 1000 characters; file mode is prefilled with a
			// root URL, and only text mode gets the Smile command.
			input = new TextBox(Text.lookup(fileInput ? "File URL" : "Write"), fileInput ? "file:///root/" : "", 1000, TextField.ANY);
			input.addCommand(sendCommand);
			if (!fileInput)
				input.addCommand(smileCommand);
			input.addCommand(cancelCommand);
			input.setCommandListener(this);
			AppContext.show(input);
			break;
		case 1:
			HistoryStore.loadHistory(this);
			break;
		default:
			view.close();
		}
	}

	// the write box
	public final void commandAction(Command c, Displayable d) {
		// Smile leaves the box open; SmileTable later calls onSmile with the chosen text.
		if (c == smileCommand) {
			SmileTable.attachListener(this);
			return;
		}
		// Every other command, including Cancel, returns to the chat through getView, which also
		// clears the unread count; only Send goes on to send.
		getView().update();
		if (c == sendCommand && fileInput)
			sendFile(input.getString());
		else if (c == sendCommand)
			sendMessage(input.getString(), false);
	}

	public final void onSmile(String text) {
		// Inserts at the caret and shows the box again after the smile screen.
		input.insert(text, input.getCaretPosition());
		AppContext.show(input);
	}
}
