/*
 * Shows a scrolling grid with one cell per entry of texts, drawing frame i of the sheet in cell i,
 * and shows the cursor entry's group and text below the grid. Arrow keys move the cursor by index.
 * Select or FIRE returns to the screen recorded by update() and then passes the chosen text to
 * listener. If the picker is shown without update(), previous stays null and leaving goes to the
 * main screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The smile picker: a grid of frames, entry i drawn with frame i of the sheet.
 */
public final class SmileRenderer extends Canvas implements CommandListener {
	public SmileListener listener;
	private final SmileImage sheet;
	private final String[] groups, texts;
	private final Command select = new Command(Text.lookup("Select"), Command.OK, 1);
	private final Command back = new Command(Text.lookup("Back"), Command.BACK, 2);
	private Displayable previous;
	private int cursor, top;

	public SmileRenderer(SmileImage sheet, String[] groups, String[] texts) {
		this.sheet = sheet;
		this.groups = groups;
		this.texts = texts;
		addCommand(select);
		addCommand(back);
		setCommandListener(this);
	}

	public final void update() {
		Displayable d = AppContext.current();

		// When update runs while the picker is already showing, the earlier screen is kept;
		// recording the picker itself would make goBack show the picker again.
		if (d != this)
			previous = d;

		AppContext.show(this);
		repaint();
	}

	private int cellSize() {
		SmileEntry s = sheet.getSmile(0);
		// A cell is the larger side of frame 0 plus 2 pixels on each side, so a 16x12 frame gives
		// 20; with no frame 0, a side of 16 is assumed, which also gives 20.
		return (s == null ? 16 : Math.max(s.width, s.height)) + 4;
	}

	private int columns() {
		return Math.max(1, getWidth() / cellSize());
	}

	protected final void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), n = texts.length;
		int cell = cellSize(), cols = columns();
		Font font = Font.getDefaultFont();
		int rows = Math.max(1, (h - 2 * font.getHeight() - 2) / cell);
		int row = cursor / cols;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);

		// Returns before the text lines because, with no entries, texts[cursor] and groups[cursor]
		// would be out of range; groups needs an entry for every index of texts.
		if (n == 0)
			return;

		// keep the cursor row on screen
		if (row < top)
			top = row;
		else if (row >= top + rows)
			top = row - rows + 1;

		for (int i = top * cols; i < n && i < (top + rows) * cols; i++) {
			int x = (i % cols) * cell, y = (i / cols - top) * cell;
			SmileEntry s = sheet.getSmile(i);

			if (i == cursor) {
				g.setColor(0x0000FF);
				g.drawRect(x, y, cell - 1, cell - 1);
			}

			if (s != null)
				s.paint(g, x + 2, y + 2);
		}

		int y = rows * cell + 2;
		g.setColor(0);
		g.setFont(font);
		g.drawString(groups[cursor], 2, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(texts[cursor], 2, y + font.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int key) {
		int c = cursor;

		switch (getGameAction(key)) {
		case LEFT:
			c--;
			break;
		case RIGHT:
			c++;
			break;
		case UP:
			c -= columns();
			break;
		case DOWN:
			c += columns();
			break;
		case FIRE:
			choose();
			return;
		default:
			return;
		}

		// A move that would leave the range is dropped, so UP on the first row keeps the cursor.
		// Moves work on the index, so RIGHT from the last cell of a row lands on the next row's
		// first cell.
		if (c >= 0 && c < texts.length) {
			cursor = c;
			repaint();
		}
	}

	private void goBack() {
		if (previous != null)
			AppContext.show(previous);
		else
			AppContext.showMain();
	}

	private void choose() {
		goBack();

		if (listener != null && cursor < texts.length)
			listener.onSmile(texts[cursor]);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == select)
			choose();
		else if (c == back)
			goBack();
	}
}
