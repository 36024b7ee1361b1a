package unnamed;

import java.util.Vector;

/**
 * A group of contacts; members are its ClientInfo items in the order the server list has them.
 */
public abstract class Link extends GroupNode {
	public int id;
	public String name;
	public Vector members = new Vector();

	public Link(String name, int id) {
		this.name = name;
		this.id = id;
		// Sorting is turned on again whenever the members must be reordered, as clearState and
		// Session.reset do.
		setSortEnabled(true);
	}

	public final int getSortOrder() {
		// All groups share one sort order, with the name as the key.
		return 0;
	}

	public final String getSortKey() {
		return name;
	}

	/**
	 * Everyone went offline: order the contacts again.
	 */
	public final void clearState() {
		setSortEnabled(true);
	}
}
