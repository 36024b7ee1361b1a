package unnamed;

/**
 * A group on the server list.
 */
public final class Target extends Link {

	/**
	 * The tests take the id from Session.nextItemId.
	 */
	public Target(String name, int id) {
		super(name, id);
	}
}
