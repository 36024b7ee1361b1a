package unnamed;

/**
 * The session's status: online or away, and the extended status.
 */
public final class Preferences2 {
	private int status;
	/**
	 * Read once on creation; later changes to preference 92 are not seen here.
	 */
	public int entryIndex = Preferences.getInt(92);
	public String entryLabel = Preferences.getString(19);

	public final boolean isAway() {
		return status == 1;
	}

	/**
	 * 0 online, 1 away.
	 */
	public final void setStatus(int mode) {
		status = mode;
	}

	public final void setEntry(int index, String label, String value) {
		entryIndex = index;
		// A negative index clears the label. Only the index is saved.
		entryLabel = index < 0 ? "" : label;
		Preferences.setInt(92, index);
	}
}
