package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of rows with a cursor, scrolled to keep the selected row visible.
 */
public abstract class CursorImpl extends Canvas {
	public int selectedIndex;
	private int top;

	public final void setCursor(int index) {
		int n = getCount();

		// The index is clamped to the rows; on an empty list the cursor is 0.
		if (index >= n)
			index = n - 1;

		if (index < 0)
			index = 0;

		selectedIndex = index;
		repaint();
	}

	public abstract int getCount();

	/** Height of row index when drawn in width pixels. */
	protected abstract int getRowHeight(int index, int width);

	/** Paints row index with its top at y. */
	protected abstract void paintRow(Graphics g, int index, int y, int width);

	/**
	 * The title, when there is one, heads the rows: the phone does not show a Canvas title.
	 */
	protected final void paint(Graphics g) {
		String title = getTitle();
		// The title bar is one font height plus 2 pixels.
		int head = title == null || title.length() == 0 ? 0 : Font.getDefaultFont().getHeight() + 2;
		int w = getWidth(), h = getHeight() - head, n = getCount();

		// Rows may have been removed since the last paint.
		if (selectedIndex >= n)
			selectedIndex = n - 1;

		if (selectedIndex < 0)
			selectedIndex = 0;

		if (top > selectedIndex)
			top = selectedIndex;

		// move the top down until the rows top..selectedIndex fit
		for (int i = selectedIndex, sum = 0; i >= top && n > 0; i--) {
			sum += getRowHeight(i, w);

			if (sum > h) {
				// With h 40, rows 15 high and row 5 selected, rows 5 and 4 fit (30) and row 3
				// makes 45, so top becomes 4. A selected row taller than h becomes the top itself.
				top = Math.min(i + 1, selectedIndex);
				break;
			}
		}

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h + head);
		if (head > 0) {
			g.setColor(0);
			g.setFont(Font.getDefaultFont());
			g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
			g.drawLine(0, head - 1, w, head - 1);
		}

		// Painting stops at the bottom edge; the last row may be cut.
		for (int i = top, y = head; i < n && y < h + head; i++) {
			int rowHeight = getRowHeight(i, w);

			if (i == selectedIndex) {
				g.setColor(0xD0E0FF);
				g.fillRect(0, y, w, rowHeight);
			}

			paintRow(g, i, y, w);
			y += rowHeight;
		}
	}

	protected void keyPressed(int key) {
		int action = getGameAction(key);

		// setCursor clamps, so UP on the first row and DOWN on the last row stay put.
		if (action == UP)
			setCursor(selectedIndex - 1);
		else if (action == DOWN)
			setCursor(selectedIndex + 1);
	}
}
