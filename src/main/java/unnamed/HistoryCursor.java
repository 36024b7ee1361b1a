/*
 * Shows one contact's stored history as a scrolling list in which each row has a header line (time
 * and sender) and the message text wrapped to the row width. getRowHeight and paintRow both wrap
 * the same cached record at the same width, so the measured height matches what is drawn. A record
 * that fails to load becomes an empty row of height 0. The commands open a search box, delete this
 * store or the other stores, or close the store and return to the contact's view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The history screen of one contact: one row per stored message.
 */
public final class HistoryCursor extends CursorImpl implements CommandListener {
	/**
	 * Set by show and cleared by Back; getActive returns it to other code.
	 */
	private static HistoryCursor active;
	private final HistoryStore store;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Command search = command("Search", Command.SCREEN, 1);
	private final Command delete = command("Delete", Command.SCREEN, 2);
	private final Command deleteOthers = command("Delete others", Command.SCREEN, 3);
	private final Command back = command("Back", Command.BACK, 4);
	private final Command ok = command("OK", Command.OK, 1);
	private final Command cancel = command("Back", Command.BACK, 2);
	private TextBox searchBox;

	public HistoryCursor(HistoryStore store) {
		this.store = store;
		addCommand(search);
		addCommand(delete);
		addCommand(deleteOthers);
		addCommand(back);
		setCommandListener(this);
	}

	private static Command command(String label, int type, int priority) {
		return new Command(Text.lookup(label), type, priority);
	}

	public static HistoryCursor getActive() {
		return active;
	}

	public final int getCount() {
		return store.getRecordCount();
	}

	public final void refresh() {
		repaint();
	}

	public final void show() {
		active = this;
		AppContext.show(this);
	}

	/**
	 * Any exception from the store becomes null, which getRowHeight turns into height 0 and
	 * paintRow into nothing drawn.
	 */
	private HistoryEntry record(int index) {
		try {
			return store.getCachedRecord(index);
		} catch (Exception e) {
			return null;
		}
	}

	/** Splits text into rows that fit in width, also at '\n'. */
	private Vector wrap(String text, int width) {
		Vector rows = new Vector();
		int start = 0, len = text.length();

		while (start < len) {
			int end = start, w = 0;

			// Advances end while the character is not a newline and the running width still fits;
			// w already includes the overflowing character, so end stops just before it.
			while (end < len && text.charAt(end) != '\n'
					&& (w += font.charWidth(text.charAt(end))) <= width)
				end++;

			// If the loop stopped on width, the row breaks at the last space after start, or takes
			// one character when none fits, so start always advances; e.g. "hello world" with room
			// for "hello wo" stops at 8, finds the space at 5, and gives row "hello".
			if (end < len && text.charAt(end) != '\n') {
				int space = text.lastIndexOf(' ', end);

				if (space > start)
					end = space;
				else if (end == start)
					end++;
			}

			rows.addElement(text.substring(start, end));
			start = end;

			// Drops the one newline or space at the break so the next row does not begin with it.
			if (start < len && (text.charAt(start) == '\n' || text.charAt(start) == ' '))
				start++;
		}

		return rows;
	}

	protected final int getRowHeight(int index, int width) {
		HistoryEntry e = record(index);
		// One font line for the header plus one per wrapped row, so three rows of text give four
		// font heights; the width - 4 matches paintRow.
		return e == null ? 0 : (1 + wrap(e.text, width - 4).size()) * font.getHeight();
	}

	protected final void paintRow(Graphics g, int index, int y, int width) {
		HistoryEntry e = record(index);

		if (e == null)
			return;

		Vector rows = wrap(e.text, width - 4);
		int fh = font.getHeight();

		g.setFont(font);
		g.setColor(0x0000C0);
		g.drawString(e.time + " " + e.sender, 2, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);

		for (int i = 0; i < rows.size(); i++)
			g.drawString((String) rows.elementAt(i), 2, y + (i + 1) * fh, Graphics.TOP | Graphics.LEFT);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == search) {
			if (searchBox == null) {
				searchBox = new TextBox(Text.lookup("Search"), "", 64, TextField.ANY);
				searchBox.addCommand(ok);
				searchBox.addCommand(cancel);
				searchBox.setCommandListener(this);
			}

			AppContext.show(searchBox);
		} else if (c == ok) {
			// The search starts at the row after the current selection; a negative result means no
			// match.
			int found = store.searchRecords(searchBox.getString(), selectedIndex + 1, false, false);

			// The list is shown again before the alert or the cursor move so either applies to it.
			AppContext.show(this);

			if (found < 0)
				AppContext.alert("not found");
			else
				setCursor(found);
		} else if (c == cancel) {
			AppContext.show(this);
		} else if (c == delete) {
			store.deleteStore();
			setCursor(0);
		} else if (c == deleteOthers) {
			HistoryStore.deleteOtherStores(store.owner);
			repaint();
		} else if (c == back) {
			// Back closes the store and clears active before the contact's view is updated.
			HistoryStore.closeStore();
			active = null;
			store.owner.getView().update();
		}
	}
}
