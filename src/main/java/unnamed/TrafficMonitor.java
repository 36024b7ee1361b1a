package unnamed;

/**
 * Counts the bytes sent and received, shown on the contact list.
 */
public final class TrafficMonitor {
	private static int sent, received;

	public static synchronized void addSent(int bytes) {
		sent += bytes;
	}

	public static synchronized void addReceived(int bytes) {
		received += bytes;
	}

	/**
	 * Rounds up to whole KB: 1 byte shows as 1, and 1025 bytes show as 2.
	 */
	public static String getSummary() {
		return (sent + 1023) / 1024 + "/" + (received + 1023) / 1024 + " KB";
	}
}
