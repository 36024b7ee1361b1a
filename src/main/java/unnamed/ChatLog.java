/*
 * Keeps a single log panel of chat events. Each entry shows a number, the sender's nickname or raw
 * peer id with a time, the message and an optional info block. Each entry also pushes its peer and
 * source onto two parallel vectors, so the selected index leads back to the pair that the view
 * command opens. appendEntry and the clear command both hold the instance lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ChatLog extends PanelBase implements CommandListener2 {
	private static ChatLog instance = new ChatLog();
	private Vector nameList = new Vector();
	private Vector sourceList = new Vector();

	private ChatLog() {
		super(Text.lookup("35"));
		setFlags(8);

		BaseForm form = new BaseForm(5);

		form.addItem("63",   3);
		form.addItem("K",    0);
		form.addItem("L",    1);
		form.addItem("z",    2);
		form.addItem("p",    4);

		form.listener = this;
		form.setSelectedIndex(0);

		addForm(form, Command.OK, 3);
	}

	/**
	 * Refreshes ChatLog content.
	 */
	public static void refresh() {
		instance.setContent(instance.getContent());
		instance.update();
	}

	// output a log line
	private synchronized void appendEntry(ChatSource source,
			String peer, String text, String info) {
		nameList.addElement(peer);
		sourceList.addElement(source);

		Account account = source.findItem(peer);
		String message = Text.lookup(text);

		int i = lineCount++;
		String time = ByteUtil.getTime(false);

		beginUpdate();

		addText("[" + i + "]: ", (byte) 23, 0, i);

		// Peers with no matching account show their raw id, in a different style from known
		// nicknames.
		if (account == null) {
			addText(peer + " (" + time + ")\n", (byte) 25, 0, i);
		} else {
			addText(account.nickname + " (" + time + ")\n", (byte) 26, 0, i);
		}

		addText(message, (byte) 24, 0, i);

		if (null != info) {
			addSeparator(i);
			addText(info, (byte) 27, 0, i);
		}

		addSeparator(i);

		endUpdate();
	}

	public static void addLine(ChatSource source,
			String peer, String text, String info) {
		instance.appendEntry(source, peer, text, info);
	}

	public static void addLine(ChatSource source,
			String peer, String text) {
		instance.appendEntry(source, peer, text, null);
	}

	// called by ChatLog forms
	public final void handleCommand(BaseForm f, int id) {
		switch (id) {
		case 0:
		case 1:
			// Id 1 activates the log and id 0 deactivates it; both then fall through to closing
			// the form.
			setActive(id == 1);
			break;
		case 2: // clear
			synchronized (instance) {
				nameList.removeAllElements();
				sourceList.removeAllElements();
				clearEntries();
			}
			break;
		case 3: // view
			try {
				String peer = (String) nameList.elementAt(getSelectedIndex());
				ChatSource source = (ChatSource) sourceList.elementAt(getSelectedIndex());
				// Any failure here is swallowed, such as having no selection or a peer with no
				// account, and returning leaves the form open.
				source.findItem(peer).getView().update();
			} catch (Exception e) {
				// ignore
			}
			return;
		case 4: // close
			close();
			return;
		default:
			break;
		}

		f.close();
	}
}
