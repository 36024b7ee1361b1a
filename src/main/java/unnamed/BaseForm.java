/*
 * A canvas menu built on CursorImpl, storing each row in three parallel vectors of label, icon and
 * id. The FIRE key or the Select command passes the selected row's id, not its index, to
 * listener.handleCommand. One static Handler serves every form, routing Back to close and
 * forwarding other commands to AppContext. show() remembers the screen it replaced so close() can
 * return to it, or to the main list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu of items with ids and optional icons. Choosing a row (FIRE or Select) hands its id to
 * the listener.
 */
public class BaseForm extends CursorImpl {
	public CommandListener2 listener;
	/**
	 * labels, icons and ids always grow and clear together, so row i is element i of each.
	 */
	private final Vector labels;
	private final Vector icons;
	private final Vector ids;
	private Displayable previous;
	private static final Font font = Font.getDefaultFont();
	private static final Command selectCommand = new Command(Text.lookup("Select"), Command.ITEM, 1);

	/**
	 * Not a CommandListener itself, so subclasses may implement commandAction for other screens.
	 */
	private static final class Handler implements CommandListener {
		public void commandAction(Command c, Displayable d) {
			BaseForm form = (BaseForm) d;

			// Select chooses; any BACK command closes; other commands, like the list's Menu and
			// Exit, go to AppContext with this form as the screen.
			if (c == selectCommand)
				form.choose();
			else if (c.getCommandType() == Command.BACK)
				form.close();
			else
				AppContext.getInstance().commandAction(c, form);
		}
	}

	private static final Handler HANDLER = new Handler();

	public BaseForm(int size) {
		labels = new Vector(size);
		icons = new Vector(size);
		ids = new Vector(size);
		addCommand(selectCommand);
		addCommand(new Command(Text.lookup("Back"), Command.BACK, 2));
		setCommandListener(HANDLER);
	}

	public final void addItem(String label, int id) {
		addItem(label, null, id);
	}

	public final void addItem(String label, SmileEntry icon, int id) {
		// A null label becomes "", others pass through Text.lookup; a missing icon is stored as ""
		// so paintRow's instanceof test skips it.
		labels.addElement(label == null ? "" : Text.lookup(label));
		icons.addElement(icon == null ? "" : icon);
		ids.addElement(new Integer(id));
		repaint();
	}

	public final int getCount() {
		return ids.size();
	}

	protected final int getRowHeight(int index, int width) {
		// Every row has the same height: the font height plus 2.
		return font.getHeight() + 2;
	}

	protected final void paintRow(Graphics g, int index, int y, int width) {
		Object icon = icons.elementAt(index);
		int x = 2;
		if (icon instanceof SmileEntry) {
			((SmileEntry) icon).paint(g, x, y + 1);
			// The label starts after the icon plus a 2-pixel gap.
			x += ((SmileEntry) icon).width + 2;
		}
		g.setColor(0);
		g.setFont(font);
		g.drawString((String) labels.elementAt(index), x, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int key) {
		if (getGameAction(key) == FIRE)
			choose();
		else
			super.keyPressed(key);
	}

	private void choose() {
		// A form with no listener or no rows ignores the choice.
		if (listener != null && getCount() > 0)
			listener.handleCommand(this, getSelectedIndex());
	}

	/**
	 * Selects the row whose id is id.
	 */
	public final void setSelectedIndex(int id) {
		// Looks up by id, not index; an id not present leaves the cursor unchanged.
		int i = ids.indexOf(new Integer(id));

		if (i >= 0)
			setCursor(i);
	}

	/**
	 * The id of the selected row, -1 when there is none.
	 */
	public final int getSelectedIndex() {
		// Maps the cursor to its id: with ids 20 and 21 and the cursor on row 1 it returns 21.
		return selectedIndex < 0 || selectedIndex >= ids.size() ? -1 : ((Integer) ids.elementAt(selectedIndex)).intValue();
	}

	public final void clear() {
		labels.removeAllElements();
		icons.removeAllElements();
		ids.removeAllElements();
		repaint();
	}

	public final void show() {
		Displayable d = AppContext.current();

		// Showing the form again while it is on screen keeps the earlier back target instead of
		// pointing to itself.
		if (d != this)
			previous = d;

		AppContext.show(this);
	}

	public final void close() {
		// Without a remembered screen, Back goes to the main list.
		if (previous != null)
			AppContext.show(previous);
		else
			AppContext.showMain();
	}
}
