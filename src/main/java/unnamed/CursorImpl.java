package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list of rows with a cursor, scrolled to keep the selected row visible.
 */
public abstract class CursorImpl extends Canvas {
	public int selectedIndex;
	private int top;

	public final void setCursor(int index) {
		int n = getCount();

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

	protected final void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), n = getCount();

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
				top = Math.min(i + 1, selectedIndex);
				break;
			}
		}

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);

		for (int i = top, y = 0; i < n && y < h; i++) {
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

		if (action == UP)
			setCursor(selectedIndex - 1);
		else if (action == DOWN)
			setCursor(selectedIndex + 1);
	}
}
