/*
 * Lists each profile from a user search as one line and keeps its uid in a parallel vector. A
 * chosen row's id is its position, which maps back to the uid the session opens. The title shows
 * finished, or on failure whether anything was found.
 */
package unnamed;

import java.util.Vector;

/**
 * The results of a user search; choosing one opens its chat.
 */
public final class SearchResults extends BaseForm implements ResultListener, CommandListener2 {
	private final Session session;
	private final Vector uids = new Vector();

	public SearchResults(Session session) {
		super(8);
		this.session = session;
		listener = this;
		setTitle(Text.lookup("Search"));
	}

	public final void onProfile(ProfileData p) {
		// uids.size() before appending is the new row's id, so ids always equal vector positions.
		addItem(p.id + " " + p.nickname + " " + p.firstName + " " + p.lastName + ", " + p.city + ", " + p.ageText, uids.size());
		uids.addElement(p.id);
	}

	public final void onFinished() {
		setTitle(Text.lookup("finished"));
	}

	public final void onFailed() {
		setTitle(Text.lookup(uids.isEmpty() ? "nothing found" : "failed"));
	}

	public final void handleCommand(BaseForm form, int id) {
		session.selectItem((String) uids.elementAt(id));
	}
}
