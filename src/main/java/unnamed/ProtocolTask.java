package unnamed;

/**
 * A request and the replies it waits for, run by the session.
 */
public abstract class ProtocolTask {
	/**
	 * Set by Session.run before sendRequest is called.
	 */
	public Session session;

	protected final void send(Message msg) throws PacketException {
		session.send(msg);
	}

	public abstract void sendRequest() throws PacketException;

	/**
	 * True when the packet was taken by this task.
	 */
	public abstract boolean onPacket(Message msg) throws PacketException;

	public abstract boolean isComplete();

	/**
	 * Consulted only while the task is not complete.
	 */
	public abstract boolean isTimedOut();

	/**
	 * 1 cancelled, 2 complete, 3 timed out or failed; a task that needs no reaction leaves it.
	 */
	public void handleEvent(int event) {
	}

	/**
	 * Whether the task is sent again after a reconnect.
	 */
	public boolean canRetry() {
		// By default a task is cancelled with event 1 when the session is disposed.
		return false;
	}

	public int getProgress() {
		return 0;
	}
}
