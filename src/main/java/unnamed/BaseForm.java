package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A menu of items with ids and optional icons. Selecting a row hands its id to the listener.
 */
public class BaseForm extends List {
	public CommandListener2 listener;
	private final Vector ids;
	private Displayable previous;

	/**
	 * Not a CommandListener itself, so subclasses may implement commandAction for other screens.
	 */
	private static final class Handler implements CommandListener {
		public void commandAction(Command c, Displayable d) {
			BaseForm form = (BaseForm) d;

			if (c == List.SELECT_COMMAND) {
				if (form.listener != null)
					form.listener.handleCommand(form, form.getSelectedIndex());
			} else if (c.getCommandType() == Command.BACK) {
				form.close();
			} else {
				AppContext.getInstance().commandAction(c, form);
			}
		}
	}

	private static final Handler HANDLER = new Handler();

	public BaseForm(int size) {
		super("", List.IMPLICIT);
		ids = new Vector(size);
		addCommand(new Command(Text.lookup("Back"), Command.BACK, 2));
		setCommandListener(HANDLER);
	}

	public final void addItem(String label, int id) {
		addItem(label, null, id);
	}

	public final void addItem(String label, SmileEntry icon, int id) {
		append(label == null ? "" : Text.lookup(label), icon == null ? null : icon.getImage());
		ids.addElement(new Integer(id));
	}

	/**
	 * Selects the row whose id is id.
	 */
	public final void setSelectedIndex(int id) {
		int i = ids.indexOf(new Integer(id));

		if (i >= 0)
			super.setSelectedIndex(i, true);
	}

	/**
	 * The id of the selected row, -1 when nothing is selected.
	 */
	public int getSelectedIndex() {
		int i = super.getSelectedIndex();
		return i < 0 || i >= ids.size() ? -1 : ((Integer) ids.elementAt(i)).intValue();
	}

	public final void clear() {
		deleteAll();
		ids.removeAllElements();
	}

	public final void show() {
		Displayable d = AppContext.current();

		if (d != this)
			previous = d;

		AppContext.show(this);
	}

	public final void close() {
		if (previous != null)
			AppContext.show(previous);
		else
			AppContext.showMain();
	}
}
