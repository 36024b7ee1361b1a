package unnamed;

/**
 * Blocks messages from strangers when preference 158 is set; a blocked message goes to the log.
 */
public final class EventFilter {

	public static boolean isBlocked(ChatSource source, BaseEntry message) {
		// With 158 off, nothing is blocked or logged.
		if (!Preferences.getBoolean(158))
			return false;
		ChatLog.addLine(source, message.senderUid, "blocked",
				message instanceof UpdateEvent ? ((UpdateEvent) message).text : null);
		return true;
	}
}
