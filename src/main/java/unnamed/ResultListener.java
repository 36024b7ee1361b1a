package unnamed;

/**
 * Gets the results of a user search.
 */
public interface ResultListener {

	public abstract void onProfile(ProfileData profile);

	public abstract void onFinished();

	/**
	 * SearchResults shows this as "nothing found" when no profile came before it.
	 */
	public abstract void onFailed();
}
