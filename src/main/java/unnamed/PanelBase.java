/*
 * Collects text fragments, smiles and row breaks as entries tagged with a line index, word-wraps
 * them into positioned fragments when painting, and highlights every fragment of the selected
 * line. addText and addSeparator set currentLine before appending, so each entry added in that
 * call carries that line. Each change sets dirty, and paint or moveCursor rebuild the layout when
 * dirty or when the width changed. The up and down keys scroll through a selected line taller than
 * the screen, then move the selection to the nearest other line index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text panel. Entries (text, smile or row break) are grouped by line index; the
 * cursor moves between line indexes.
 */
public class PanelBase extends Canvas implements TextRenderer, CommandListener {
	// colours of styles 20..27
	private static final int[] COLOURS = { 0x0000C0, 0xC00000, 0x000000,
			0x808080, 0x000000, 0xC00000, 0x0000C0, 0x008000 };

	protected int lineCount;

	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Hashtable forms = new Hashtable();
	private Vector entries = new Vector();
	private final Vector placed = new Vector();
	/**
	 * Flag bit 8 makes each added line the selection and scrolls to the end; updating counts
	 * beginUpdate calls that hold back repaints from added; selected -1 means no selection.
	 */
	private int flags, updating, currentLine, selected = -1, scrollY, total;
	/**
	 * reveal and toEnd ask the next paint to scroll to the selected line or to the bottom, and
	 * paint clears both.
	 */
	private boolean active = true, dirty, reveal, toEnd;
	// layout state
	private int layoutWidth, layX, layY, rowH, rowStart;

	/**
	 * An entry, or a laid out fragment of one (then x, y and h are set). Null content is a row
	 * break.
	 */
	private static final class Item {
		final Object content;
		final int line, colour;
		/**
		 * Set only on laid-out fragments; h is the height of the whole row, filled in when newRow
		 * closes it.
		 */
		int x, y, h;

		Item(Object content, int line, int colour) {
			this.content = content;
			this.line = line;
			this.colour = colour;
		}
	}

	public PanelBase(String title) {
		setTitle(title);
		setCommandListener(this);
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final void addForm(BaseForm menu, int commandType, int priority) {
		Command c = new Command(Text.lookup("Menu"), commandType, priority);
		forms.put(c, menu);
		addCommand(c);
	}

	public final Vector getContent() {
		return entries;
	}

	public final synchronized void setContent(Vector entries) {
		this.entries = entries == null ? new Vector() : entries;
		dirty = true;
		repaint();
	}

	public final void update() {
		AppContext.show(this);
		repaint();
	}

	public final void beginUpdate() {
		updating++;
	}

	public final void endUpdate() {
		if (updating > 0)
			updating--;

		repaint();
	}

	public final void addText(String text, byte style, int effect2, int line) {
		if (!active || text == null)
			return;

		// Styles 20 to 27 index COLOURS; any other style draws in black.
		int colour = style >= 20 && style <= 27 ? COLOURS[style - 20] : 0;

		synchronized (this) {
			currentLine = line;
			SmileTable.drawWithSmiles(this, text, style, effect2, colour);
		}

		added(line);
	}

	public final void addSeparator(int line) {
		if (!active)
			return;

		synchronized (this) {
			currentLine = line;
			append(null, 0);
		}

		added(line);
	}

	private void added(int line) {
		// With bit 8 the newest line is always selected; otherwise only the first line added after
		// clearing becomes the selection.
		if ((flags & 8) != 0) {
			selected = line;
			toEnd = true;
		} else if (selected < 0) {
			selected = line;
		}

		if (updating == 0)
			repaint();
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final synchronized void clearEntries() {
		entries.removeAllElements();
		lineCount = 0;
		selected = -1;
		scrollY = 0;
		dirty = true;
		repaint();
	}

	public final int getSelectedIndex() {
		return entries.isEmpty() ? -1 : selected;
	}

	public void close() {
		AppContext.showMain();
	}

	public final void draw(String text, byte effect, int effect2, int colors) {
		int start = 0, i;

		// Each newline becomes a row-break entry and empty pieces are skipped, so "a\n\nb" gives
		// "a", break, break, "b".
		while ((i = text.indexOf('\n', start)) >= 0) {
			if (i > start)
				append(text.substring(start, i), colors);

			append(null, 0);
			start = i + 1;
		}

		if (start < text.length())
			append(text.substring(start), colors);
	}

	public final void drawSmile(SmileEntry smile, String text, int offsetX, int offsetY, int colors) {
		append(smile, colors);
	}

	private synchronized void append(Object content, int colour) {
		entries.addElement(new Item(content, currentLine, colour));
		dirty = true;
	}

	/* layout: word-wraps the entries into fragments */

	private void newRow() {
		// Gives each fragment of the finished row the row's final height, so a tall smile sets the
		// highlight and spacing for the whole row.
		for (int i = rowStart; i < placed.size(); i++)
			((Item) placed.elementAt(i)).h = rowH;

		layY += rowH;
		layX = 0;
		rowH = font.getHeight();
		rowStart = placed.size();
	}

	private void place(Object content, Item entry, int width, int height) {
		Item p = new Item(content, entry.line, entry.colour);
		p.x = layX;
		p.y = layY;
		placed.addElement(p);
		layX += width;

		if (height > rowH)
			rowH = height;
	}

	private void layout() {
		int w = layoutWidth = getWidth();

		placed.removeAllElements();
		layX = layY = rowStart = 0;
		rowH = font.getHeight();

		for (int i = 0; i < entries.size(); i++) {
			Item e = (Item) entries.elementAt(i);

			if (e.content == null) {
				newRow();
			} else if (e.content instanceof SmileEntry) {
				SmileEntry s = (SmileEntry) e.content;

				// A smile that does not fit starts a new row unless it is first on the row, where
				// it is placed even if wider.
				if (layX > 0 && layX + s.width > w)
					newRow();

				place(s, e, s.width, s.height);
			} else {
				String s = (String) e.content;

				while (s.length() > 0) {
					int n = 0, width = 0;

					// characters that fit in the rest of the row
					while (n < s.length() && (width += font.charWidth(s.charAt(n))) <= w - layX)
						n++;

					// If the text does not all fit, it breaks after the last space; with no space
					// a partly used row is closed and the text retried, and at a row start one
					// character is forced. E.g. "see you" with room for six characters places "see
					// " and wraps "you".
					if (n < s.length()) {
						int space = s.lastIndexOf(' ', n);

						if (space >= 0) {
							n = space + 1;
						} else if (layX > 0) {
							newRow();
							continue;
						} else if (n == 0) {
							n = 1;
						}
					}

					String part = s.substring(0, n);
					place(part, e, font.stringWidth(part), 0);
					s = s.substring(n);

					// Leftover text always continues on a new row.
					if (s.length() > 0)
						newRow();
				}
			}
		}

		// Closes the last row so its fragments get a height and total includes it.
		if (layX > 0)
			newRow();

		total = layY;
		dirty = false;
	}

	/** Top (index 0) and bottom (index 1) of the selected line, top -1 when it has no fragment. */
	private int[] selectedSpan() {
		// Fragments are in layout order, so the first match gives the top and the last match the
		// bottom.
		int[] span = { -1, 0 };

		for (int i = 0; i < placed.size(); i++) {
			Item p = (Item) placed.elementAt(i);

			if (p.line == selected) {
				if (span[0] < 0)
					span[0] = p.y;

				span[1] = p.y + p.h;
			}
		}

		return span;
	}

	protected synchronized void paint(Graphics g) {
		int w = getWidth(), h = getHeight();

		if (dirty || w != layoutWidth)
			layout();

		int[] span = selectedSpan();

		// A line above the view is aligned to the top; one below is scrolled up until its bottom
		// meets the screen's, but not past its top. E.g. h 100, span 250 to 400: scrollY becomes
		// min(250, 300) = 250.
		if (reveal && span[0] >= 0) {
			if (span[0] < scrollY)
				scrollY = span[0];
			else if (span[1] > scrollY + h)
				scrollY = Math.min(span[0], span[1] - h);
		}

		if (toEnd)
			scrollY = total - h;

		reveal = toEnd = false;

		// When the content is shorter than the screen total - h is negative, and the next clamp
		// brings scrollY back to 0.
		if (scrollY > total - h)
			scrollY = total - h;

		if (scrollY < 0)
			scrollY = 0;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);

		if (span[0] >= 0) {
			g.setColor(0xD0E0FF);
			g.fillRect(0, span[0] - scrollY, w, span[1] - span[0]);
		}

		g.setFont(font);

		for (int i = 0; i < placed.size(); i++) {
			Item p = (Item) placed.elementAt(i);
			int y = p.y - scrollY;

			// Fragments wholly above are skipped; y only grows, so the first one below the screen
			// ends the loop.
			if (y + p.h < 0)
				continue;

			if (y > h)
				break;

			if (p.content instanceof SmileEntry) {
				((SmileEntry) p.content).paint(g, p.x, y);
			} else {
				g.setColor(p.colour);
				g.drawString((String) p.content, p.x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected void keyPressed(int key) {
		int action = getGameAction(key);

		if (action == UP || action == DOWN)
			moveCursor(action == DOWN);
	}

	private synchronized void moveCursor(boolean down) {
		int h = getHeight(), step = h - font.getHeight();

		if (dirty || getWidth() != layoutWidth)
			layout();

		// a line taller than the screen is scrolled through before the cursor leaves it
		int[] span = selectedSpan();

		// If the selected line still goes past the screen edge in the direction of travel, the
		// view moves by one screen less a font line and the selection stays.
		if (span[0] >= 0 && (down ? span[1] > scrollY + h : span[0] < scrollY)) {
			scrollY += down ? step : -step;
			repaint();
			return;
		}

		int next = selected;
		boolean found = false;

		// Picks the nearest line index beyond the selection in that direction among all entries;
		// with selected -1, down picks the smallest index, and nothing found leaves the selection
		// as it is.
		for (int i = 0; i < entries.size(); i++) {
			int line = ((Item) entries.elementAt(i)).line;

			if ((down ? line > selected : line < selected)
					&& (!found || (down ? line < next : line > next))) {
				next = line;
				found = true;
			}
		}

		if (found) {
			selected = next;
			reveal = true;
			repaint();
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Only commands added by addForm map to a form; any other command does nothing.
		BaseForm form = (BaseForm) forms.get(c);

		if (form != null)
			form.show();
	}
}
