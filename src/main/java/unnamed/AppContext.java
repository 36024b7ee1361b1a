/*
 * Runs the contact list screen as a single shared instance holding the display, session and
 * settings. refreshList queues run() on the display's event thread through callSerially. run()
 * rebuilds the list BaseForm and a rows vector in parallel, so a row's id is its index in rows.
 * Choosing a row or menu item comes back to handleCommand. There, ids select menus, start actions
 * or open the one reusable OptionsForm, and formMode records which form is open so submit knows
 * how to apply it. chosenItem and chosenLink carry the picked contact or group from the row menu
 * to the later menu and form steps. Nothing refreshes until ChatMIDlet has set the session and the
 * display.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The contact list screen (own status, groups with their contacts, then contacts not on the
 * list), its menus and forms, the back navigation and the account callbacks.
 */
public final class AppContext implements CommandListener, CommandListener2, Runnable {
	/**
	 * Created lazily by the synchronized getInstance.
	 */
	private static AppContext instance;
	public Preferences2 settings = new Preferences2();
	public Session session;
	public ChatMIDlet midlet;
	public Display display;
	/**
	 * The last screen passed to show; alert returns to it after dismissal.
	 */
	private Displayable shown;
	private BaseForm list;
	/**
	 * One entry per list row, in row order: null for the status row, a Link for a group, an
	 * Account for a contact.
	 */
	private final Vector rows = new Vector();
	private BaseForm menu;
	private OptionsForm form;
	/**
	 * Set by openForm and by the Move or Add to list items; submit and the group-choice ids at
	 * 1000 and up branch on it.
	 */
	private int formMode;
	/**
	 * Set when a contact row is chosen and used by the contact menu, the group choice and the
	 * Rename form.
	 */
	private Account chosenItem;
	private Link chosenLink;
	private final Command menuCommand = new Command(Text.lookup("Menu"), Command.SCREEN, 1);
	private final Command exitCommand = new Command(Text.lookup("Exit"), Command.EXIT, 2);

	public static synchronized AppContext getInstance() {
		if (instance == null)
			instance = new AppContext();
		return instance;
	}

	/**
	 * The phone changes screens later, on its event thread; shown is the screen asked for last.
	 */
	public static void show(Displayable d) {
		// Recorded even before the display exists, so alert can still fall back to it.
		getInstance().shown = d;
		if (getInstance().display != null)
			getInstance().display.setCurrent(d);
	}

	public static Displayable current() {
		// Null until ChatMIDlet has set the display.
		return getInstance().display == null ? null : getInstance().display.getCurrent();
	}

	public static void showMain() {
		AppContext app = getInstance();
		// The first call builds the list directly on the calling thread so there is something to
		// show; refreshList then queues a rebuild.
		if (app.list == null)
			app.run();
		refreshList();
		show(app.list);
	}

	public static void alert(String textId) {
		Display display = getInstance().display;
		if (display == null)
			return;
		Alert alert = new Alert(null, Text.lookup(textId), null, AlertType.INFO);
		// The alert stays until dismissed, then the display goes to the last shown screen, or to
		// the list when nothing was shown yet.
		alert.setTimeout(Alert.FOREVER);
		Displayable next = getInstance().shown;
		display.setCurrent(alert, next == null ? getInstance().list : next);
	}

	private void addRow(String label, SmileEntry icon, Object row) {
		// The id is the row's index in rows, taken before adding: the status row gets 0 and the
		// first group row 1.
		list.addItem(label, icon, rows.size());
		rows.addElement(row);
	}

	private void addItemRow(Account a) {
		// E.g. an online contact awaiting authorisation with 3 unread shows "* Bob ? [3]", an
		// offline one with none shows "- Bob".
		addRow((a.isActive() ? "* " : "- ") + a.nickname + (a.hasFlag((byte) 2) ? " ?" : "")
				+ (a.getMessageCount() > 0 ? " [" + a.getMessageCount() + "]" : ""), null, a);
	}

	/**
	 * Rebuilds the contact list on the event thread; its title has the session label,
	 * online/total and unread counts and the traffic.
	 */
	public static void refreshList() {
		AppContext app = getInstance();
		// Does nothing until both session and display are set; otherwise run() executes later on
		// the event thread.
		if (app.session != null && app.display != null)
			app.display.callSerially(app);
	}

	public final void run() {
		// No list is built until the session has its items.
		if (session.items == null)
			return;
		if (list == null) {
			list = new BaseForm(16);
			list.listener = this;
			list.addCommand(menuCommand);
			list.addCommand(exitCommand);
		}
		// List and rows are cleared together so ids stay aligned with rows indexes.
		list.clear();
		rows.removeAllElements();
		// Offline when not connected; otherwise away or online by the settings.
		String status = session.isConnected() ? settings.isAway() ? "away" : "online" : "offline";
		// The entry label is appended only when entryIndex is not negative.
		addRow(Text.lookup(status) + (settings.entryIndex < 0 ? "" : " " + settings.entryLabel),
				SettingsScreen.getIcon(), null);
		// Each group row is followed by its own contacts, in the order of session.links.
		for (int i = 0; i < session.links.size(); i++) {
			Link link = (Link) session.links.elementAt(i);
			addRow("[" + link.name + "]", null, link);
			for (int j = 0; j < link.getChildCount(); j++)
				addItemRow((Account) link.getChild(j));
		}
		// Contacts without a group come last, after all groups.
		for (int i = 0; i < session.items.size(); i++) {
			Account a = (Account) session.items.elementAt(i);
			if (a.getGroup() == null)
				addItemRow(a);
		}
		// E.g. label "Main", 2 of 10 contacts active and total count 5 gives "Main 2/10 (5) " then
		// the traffic summary.
		list.setTitle(session.getLabel() + " " + session.countActiveItems() + "/" + session.items.size()
				+ " (" + session.getTotalCount() + ") " + TrafficMonitor.getSummary());
	}

	public static void refreshScreen() {
		Displayable d = current();
		if (d instanceof Canvas)
			((Canvas) d).repaint();
	}

	public static void refreshSettings() {
		refreshList();
	}

	public final void updateAccount(Account item, boolean silent) {
		// The cast requires the account to be a ClientInfo.
		ChatSource.saveContact((ClientInfo) item, false);
		if (!silent)
			refreshList();
	}

	public final void setAccountState(Account item, boolean state) {
		// Turns sorting on for the contact's group before the list is rebuilt.
		if (item.getGroup() != null)
			item.getGroup().setSortEnabled(true);
		refreshList();
	}

	public final void onAccountAdded(Account item) {
		refreshList();
	}

	public final void onAccountRemoved(Account item) {
		refreshList();
	}

	public final void onAccountMessage(Account item) {
		refreshList();
	}

	private void openMenu(String title) {
		menu = new BaseForm(10);
		menu.setTitle(Text.lookup(title));
		menu.listener = this;
	}

	private void openForm(int mode, String title) {
		if (form == null)
			form = new OptionsForm(title, "OK", "Cancel", this);
		form.clear();
		form.setTitle(Text.lookup(title));
		formMode = mode;
	}

	/**
	 * Rows of the contact list open the group or contact menu; the menus' ids are: 1-10 main menu,
	 * 20-21 group menu, 30-37 contact menu, 1000 and up a group to move to or add to.
	 */
	public final void handleCommand(BaseForm f, int id) {
		if (f != null && f == list) {
			// On the main list the id is the index into rows.
			Object row = rows.elementAt(id);
			if (row instanceof Link) {
				chosenLink = (Link) row;
				openMenu(chosenLink.name);
				menu.addItem("Add contact", 20);
				menu.addItem("Rename", 21);
			} else if (row instanceof Account) {
				// The cast requires a ClientInfo, whose list ids drive the star marks below.
				ClientInfo c = (ClientInfo) (chosenItem = (Account) row);
				openMenu(c.nickname);
				menu.addItem("Chat", 30);
				// Contacts already on the list (flag 8 clear) get Move (33), others Add to list
				// (31).
				menu.addItem(c.isContact() ? "Move" : "Add to list", c.isContact() ? 33 : 31);
				menu.addItem("Rename", 32);
				menu.addItem("Remove", 34);
				// A star marks a contact whose id for that list is non-zero.
				menu.addItem("Visible" + (c.visibleId != 0 ? " *" : ""), 35);
				menu.addItem("Invisible" + (c.invisibleId != 0 ? " *" : ""), 36);
				menu.addItem("Ignore" + (c.ignoreId != 0 ? " *" : ""), 37);
			} else {
				// The status row (a null entry) opens the status screen through case 7.
				handleCommand(null, 7);
				return;
			}
			menu.show();
			return;
		}
		// Ids at 1000 and up come from the group menu: id 1002 picks the third entry of
		// session.links. After Move the session links the contact; after Add to list it joins the
		// group and is bound.
		if (id >= 1000) {
			Link link = (Link) session.links.elementAt(id - 1000);
			if (formMode == 33) {
				session.linkItem(chosenItem, link);
			} else {
				chosenItem.setGroup(link);
				session.bindItem(chosenItem);
			}
			showMain();
			return;
		}
		switch (id) {
		case 1:
			openForm(1, "Connect");
			form.addTextField(1, "Your uid", Preferences.getString(1), 16, TextField.NUMERIC);
			form.addTextField(2, "Server host:port", Preferences.getString(2), 64, TextField.ANY);
			break;
		case 2:
			session.disconnect();
			showMain();
			return;
		case 3:
		case 4:
			// Id 3 (Online) passes mode 0 and id 4 (Away) mode 1.
			session.setMode(id - 3, null);
			showMain();
			return;
		case 5:
			openForm(5, "Add group");
			form.addTextField(0, "Name", null, 32, TextField.ANY);
			break;
		case 6:
			openForm(6, "Search");
			String[] labels = { "Uid", "Nickname", "First name", "Last name", "Email", "City", "Keyword", "Gender" };
			for (int i = 0; i < labels.length; i++)
				form.addTextField(i, labels[i], null, 64, i == 0 || i == 7 ? TextField.NUMERIC : TextField.ANY);
			form.addTextField(9, "Age from-to", null, 8, TextField.ANY);
			form.addCheckBox(8, "Online only", false);
			break;
		case 7:
			new SettingsScreen().show();
			return;
		case 8:
			ChatLog.refresh();
			return;
		case 9:
			openForm(9, "Options");
			// Each field id is the preference key it edits, so submit writes back with the same
			// keys.
			form.addCheckBox(175, "Auto-reply when away", Preferences.getBoolean(175));
			form.addTextField(28, "Auto-reply text", Preferences.getString(28), 256, TextField.ANY);
			form.addCheckBox(141, "Smiles", Preferences.getBoolean(141));
			form.addCheckBox(158, "Ignore strangers", Preferences.getBoolean(158));
			form.addCheckBox(166, "Polling reader", Preferences.getBoolean(166));
			form.addTextField(91, "Retries", String.valueOf(Preferences.getInt(91)), 2, TextField.NUMERIC);
			break;
		case 10:
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		case 20:
			openForm(20, "Add contact");
			form.addTextField(0, "Uid", null, 16, TextField.NUMERIC);
			form.addTextField(1, "Nickname", null, 32, TextField.ANY);
			break;
		case 21:
			openForm(21, "Rename");
			form.addTextField(0, "Name", chosenLink.name, 32, TextField.ANY);
			break;
		case 30:
			chosenItem.getView().update();
			return;
		case 31:
		case 33:
			// Set without openForm, so the form is left as it was; the value decides how the next
			// group id is handled.
			formMode = id;
			openMenu("Group");
			for (int i = 0; i < session.links.size(); i++)
				menu.addItem(((Link) session.links.elementAt(i)).name, 1000 + i);
			menu.show();
			return;
		case 32:
			openForm(32, "Rename");
			form.addTextField(0, "Name", chosenItem.nickname, 32, TextField.ANY);
			break;
		case 34:
			session.unbindItem(chosenItem);
			showMain();
			return;
		default:
			// Ids 35, 36 and 37 start a profile request with 2, 3 and 14 respectively for the
			// chosen contact.
			session.run(new ProfileRequestTask(id == 35 ? 2 : id == 36 ? 3 : 14, (ClientInfo) chosenItem));
			showMain();
			return;
		}
		// Only the cases that break reach this; the others have already shown another screen.
		form.display();
	}

	private void submit() {
		switch (formMode) {
		case 1:
			Preferences.setString(1, form.getText(1));
			Preferences.setString(2, form.getText(2));
			// Both session names take the entered uid.
			session.names[0] = session.names[1] = form.getText(1);
			// Disposing and reinitialising run on a new thread rather than the one that called
			// submit.
			new Thread() {
				public void run() {
					session.dispose();
					session.reinitialize();
				}
			}.start();
			break;
		case 5:
			session.attachLink(new Target(form.getText(0), session.nextItemId()));
			break;
		case 6:
			String[] params = new String[10];
			for (int i = 0; i < 10; i++)
				params[i] = i == 8 ? form.getValue(8, 0) ? "1" : "0" : form.getText(i);
			SearchResults results = new SearchResults(session);
			// The results screen is shown before the search starts and the method returns so it
			// stays on screen.
			results.show();
			session.search(results, params);
			return;
		case 9:
			Preferences.setValue(175, form.getValue(175, 0));
			Preferences.setString(28, form.getText(28));
			Preferences.setValue(141, form.getValue(141, 0));
			Preferences.setValue(158, form.getValue(158, 0));
			Preferences.setValue(166, form.getValue(166, 0));
			// A retries value that is not a number is stored as 3.
			Preferences.setInt(91, ByteUtil.parseInt(form.getText(91), 3));
			break;
		case 20:
			String uid = form.getText(0);
			// An empty nickname falls back to the uid.
			String nickname = form.getText(1).length() == 0 ? uid : form.getText(1);
			// An existing contact with that uid is reused; either way it takes the new nickname
			// and the chosen group.
			Account item = session.findItem(uid);
			if (item == null)
				item = session.createItem(uid, nickname);
			item.nickname = nickname;
			item.setGroup(chosenLink);
			session.addItem(item);
			session.bindItem(item);
			break;
		case 21:
			session.renameLink(chosenLink, form.getText(0));
			break;
		case 32:
			session.renameItem(chosenItem, form.getText(0));
			break;
		}
		showMain();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			openMenu("Menu");
			String[] items = { "Connect", "Disconnect", "Online", "Away", "Add group", "Search", "Status", "Log", "Options", "Exit" };
			// Main menu ids are position plus one, e.g. Search is 6.
			for (int i = 0; i < items.length; i++)
				menu.addItem(items[i], i + 1);
			menu.show();
		} else if (c == exitCommand) {
			handleCommand(null, 10);
		} else if (d == form && c == form.okCommand) {
			submit();
		} else {
			showMain();
		}
	}
}
