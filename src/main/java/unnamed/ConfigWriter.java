package unnamed;

/**
 * Takes the extended status chosen on SettingsScreen.
 */
public interface ConfigWriter {

	public abstract void setEntry(int index, String label, String value);
}
