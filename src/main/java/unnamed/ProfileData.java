package unnamed;

/**
 * One user found by a search.
 */
public final class ProfileData {
	public String id;
	public String nickname;
	public String firstName;
	public String lastName;
	public String city;
	public String isVisible;
	/**
	 * Shown as given in search results.
	 */
	public String ageText;
	public byte rank;
	public int birthday;
}
