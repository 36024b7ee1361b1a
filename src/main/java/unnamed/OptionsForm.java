/*
 * Builds a settings form whose items are also kept in a table by int id, so callers read them back
 * with getText and getValue; the OK and cancel commands go to the listener passed in. Check boxes
 * with the same id become options of one multiple-choice group, and clear empties both the form
 * and the table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * A form of text fields and check boxes addressed by int ids.
 */
public final class OptionsForm extends Form {
	public Command okCommand, cancelCommand;
	private final Hashtable items = new Hashtable();

	public OptionsForm(String title, String okLabel, String cancelLabel, CommandListener listener) {
		super(Text.lookup(title));
		addCommand(okCommand = new Command(Text.lookup(okLabel), Command.OK, 1));
		addCommand(cancelCommand = new Command(Text.lookup(cancelLabel), Command.CANCEL, 2));
		setCommandListener(listener);
	}

	private static String label(String id) {
		return id == null ? null : Text.lookup(id);
	}

	private void add(int id, Item item) {
		append(item);
		// Reusing an id appends another item, but the table keeps only the latest, so reads go to
		// that one.
		items.put(new Integer(id), item);
	}

	public final void clear() {
		deleteAll();
		items.clear();
	}

	public final void addTextField(int id, String label, String text, int maxSize, int constraints) {
		add(id, new TextField(label(label), text == null ? "" : text, maxSize, constraints));
	}

	public final void addChoice(int id, String label, int type) {
		add(id, new ChoiceGroup(label(label), type));
	}

	public final void addCheckBox(int id, String label, boolean checked) {
		// The first check box for an id creates an unlabelled multiple-choice group; later ones
		// with that id add options to it in order, so option index is the order of the calls.
		if (!(items.get(new Integer(id)) instanceof ChoiceGroup))
			addChoice(id, null, Choice.MULTIPLE);

		ChoiceGroup choice = (ChoiceGroup) items.get(new Integer(id));
		choice.setSelectedIndex(choice.append(label == null ? "" : Text.lookup(label), null), checked);
	}

	public final String getText(int id) {
		Object item = items.get(new Integer(id));
		// Null when the id is unknown or is not a text field.
		return item instanceof TextField ? ((TextField) item).getString() : null;
	}

	public final boolean getValue(int id, int index) {
		Object item = items.get(new Integer(id));
		// False, not an exception, for unknown ids, non-choice items or an index outside the
		// group.
		return item instanceof ChoiceGroup && index >= 0
				&& index < ((ChoiceGroup) item).size() && ((ChoiceGroup) item).isSelected(index);
	}

	public final void display() {
		AppContext.show(this);
	}
}
